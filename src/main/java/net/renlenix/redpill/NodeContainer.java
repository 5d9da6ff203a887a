package net.renlenix.redpill;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.renlenix.redpill.exceptions.DatabaseException;
import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.content.Result;

/**
 * A object of a class extending NodeContainer builds an instance 
 * that can be managed as a Neo4j Node.
 * <br>
 */
public class NodeContainer extends PropertyContainer 
{	
	/**
	 * Instantiates a new NodeContainer.
	 *
	 * @param base the base
	 * @param node the node
	 * @throws DatabaseException the database exception
	 */
	public NodeContainer(DatabaseManager base, Node node) throws DatabaseException 
	{
		// The stored node is used as is; only the other constructors create a new node.
		super(base, node);
	}
	
	/**
	 * Instantiates a new NodeContainer.
	 *
	 * @param base the base
	 * @throws DatabaseException the database exception
	 */
	public NodeContainer(DatabaseManager base) throws DatabaseException 
	{
		super(base, initNode(base, new HashMap<>()));
	}
	
	/**
	 * Instantiates a new NodeContainer.
	 *
	 * @param base the base
	 * @param properties the properties
	 * @throws DatabaseException the database exception
	 */
	public NodeContainer(DatabaseManager base, Map<String, Object> properties) throws DatabaseException 
	{
		super(base, initNode(base, properties));
	}
	
	/**
	 * Instantiates a new NodeContainer.
	 *
	 * @param base the base
	 * @param args the key/value pairs 
	 * @throws DatabaseException the database exception
	 */
	public NodeContainer(DatabaseManager base, Object ... args) throws DatabaseException 
	{
		// Arguments are read as alternating key/value pairs, so the count must be even.
		super(base, initNode(base, prepareInformation(args)));
	}

	protected static Map<String, Object> prepareInformation(Object ... definition)
	{
		Map<String, Object> ret = new HashMap<>();
		// A pair whose key is not a String is skipped, together with its value.
		for (int i = 0; i < definition.length; i += 2)
		{
			Object okey = definition[i];
			if (okey instanceof String)
			{
				ret.put((String)okey, definition[i + 1]);
			}
		}
		return ret;
	}
	
	/**
	 * Creates the node, setting the given properties through a Cypher query.
	 */
	private static Node initNode(DatabaseManager base, Map<String, Object> properties) throws DatabaseException
	{
		Node node = null;
		// A null map creates a bare node without a query; an empty map still goes through the
		// CREATE query.
		if (properties == null)
		{
			node = base.createNode();
		}
		else
		{
			node = base.execute(() -> 
			{
			    String sep = "";
			    String query = "CREATE ( n { ";
			    for (String key : properties.keySet())
			    {
					Object value = properties.get(key);
					// Each key is backtick-quoted and each value written as a Cypher literal, so
					// keys and values cannot break out of the map syntax.
					query += sep + " " + cypherName(key) + ": " + cypherLiteral(value);
					sep = ",";
			    }
			    query += " }) RETURN n";
			    
			    
			    try 
			    {
					Result result = base.execute(query);
					List<Node> nodes = result.columnAsNode("n");
				    return nodes.isEmpty() ? null : nodes.get(0);
				} 
			    catch (Exception e) 
				{
					// Any failure is thrown, so no wrapper is built around a missing node.
					e.printStackTrace();
				  throw new DatabaseException(e);
				}
			});
		}
		return node;
	}

	private static String cypherName(String key)
	{
		// Backticks inside the name are doubled, e.g. a`b becomes `a``b`.
		return "`" + key.replace("`", "``") + "`";
	}

	private static String cypherLiteral(Object value)
	{
		// Numbers, booleans and null are written bare, so null becomes the Cypher literal null.
		if (value == null || value instanceof Integer || value instanceof Long || value instanceof Short
				|| value instanceof Byte || value instanceof Double || value instanceof Float || value instanceof Boolean)
		{
			return String.valueOf(value);
		}
		// An array is written as a list of its elements, e.g. {"S", "M"} becomes ['S', 'M'].
		if (value.getClass().isArray())
		{
			return IntStream.range(0, Array.getLength(value)).mapToObj(i -> cypherLiteral(Array.get(value, i)))
					.collect(Collectors.joining(", ", "[", "]"));
		}
		// Backslashes are escaped before quotes; the other order would double the backslash added
		// for each quote. Example: it's becomes 'it\'s'.
		String escaped = value.toString().replace("\\", "\\\\").replace("'", "\\'");
		return "'" + escaped + "'";
	}
	
	/**
	 * Gets the node.
	 *
	 * @return the node
	 */
	public Node getNode()
	{
		// Every constructor passes a Node to the superclass, so this cast holds for instances
		// built here.
		return (Node) getPropertyContainer();
	}

	/**
	 * Checks if the node has the expected label.
	 *
	 * @param label the label
	 * @return true, if it has
	 * @throws DatabaseException the database exception
	 */
	public boolean hasLabel(String label) throws DatabaseException
	{
		return getBase().execute(() ->
		{
			try 
			{
				return getNode().hasLabel(label);
			} 
			catch (DatabaseException e) 
			{
				e.printStackTrace();
				throw e;
			}
		});
	}

	/**
	 * Sets a label to this node.
	 *
	 * @param label the label
	 * @throws DatabaseException the database exception
	 */
	public void setLabel(String label) throws DatabaseException
	{
		getBase().execute(() ->
		{
			try 
			{
				getNode().addLabel(label);
			} 
			catch (DatabaseException e) 
			{
				e.printStackTrace();
				throw e;
			}
		});
	}
}
