package net.renlenix.redpill.internal;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.renlenix.redpill.DatabaseManager;
import net.renlenix.redpill.NodeContainer;
import net.renlenix.redpill.exceptions.DatabaseException;
import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.content.PropertyContainer;
import net.renlenix.redpill.content.Result;

/**
 * The Class NodeContainerManager.
 */
   public class NodeContainerManager extends NodeManager
   {

	/** The constructors map. */
	private Map<Class<?>, Constructor<?>> constructorsMap = new HashMap<>();
	
	/**
	 * Instantiates a new node container manager.
	 *
	 * @param path the path
	 * @throws DatabaseException the database exception
	 */
	protected NodeContainerManager(String path) throws DatabaseException
	{
		super(path);
	}

	/**
	 * Instantiates a new node container manager.
	 *
	 * @param url the URL
	 * @param user the database username 
	 * @param password the database password 
	 * @throws DatabaseException the database exception
	 */
	public NodeContainerManager(String url, String user, String password) throws DatabaseException 
	{
		super(url, user, password);
	}

	/**
	 * Gets the object nodes.
	 *
	 * @return the object nodes
	 * @throws DatabaseException the database exception
	 */
	protected List<Node> getObjectNodes() throws DatabaseException
	{
		// Only nodes carrying the "__class" label, as added by convertToObjectNode, are listed.
		return getLabeledNodes("__class");
	}
	
	/**
	 * Gets the object node.
	 *
	 * @param <T> the object node type to get
	 * @param node the node
	 * @return the object node
	 * @throws DatabaseException the database exception
	 */
	public <T> T getObjectNode(PropertyContainer node) throws DatabaseException
	{
		return execute(() ->
		{
			try 
			{
				// Nodes without "__class" yield null; an unknown class name is printed and also
				// yields null.
				String className = node.getProperty("__class");
				if (className == null)
				{
					return null;
				}

				// The class is loaded through this class's loader, so wrapper classes must be
				// visible to it.
				return getInstance(NodeContainerManager.class.getClassLoader().loadClass(className), node);
			} 
			catch (ClassNotFoundException | DatabaseException e) 
			{
				e.printStackTrace();
			}
			return null;
		});
	}
	
	/**
	 * Gets the node container instance.
	 *
	 * @param <T> the object type
	 * @param cl the class
	 * @param node the node
	 * @return the object
	 * @throws DatabaseException the database exception
	 */
	protected <T>T getInstance(Class<?> cl, PropertyContainer node) throws DatabaseException
	{
		return execute(() ->
		{
			Object ret = null;
			try 
			{
				// Constructors are cached per class, so the reflective scan runs once per wrapper
				// type.
				Constructor<?> correctCons = constructorsMap.get(cl);
				
				if (correctCons == null)
				{
					Constructor<?>[] cons = cl.getDeclaredConstructors();
					for (Constructor<?> con : cons)
					{
						Class<?>[] parms = con.getParameterTypes();
						
						// A constructor matches when its first parameter accepts a DatabaseManager
						// and its second accepts the node's runtime class; if several match, the
						// last one scanned wins.
						if (parms.length == 2)
						{
							if (parms[0].isAssignableFrom(DatabaseManager.class))
							{
								if (parms[1].isAssignableFrom(node.getClass()))
								{
									correctCons = con;
								}
							}
						}
					}
					if (correctCons == null)
					{
						throw new DatabaseException("No (DatabaseManager, " + node.getClass().getSimpleName() + ") constructor in " + cl.getName());
					}

					// Lets non-public constructors be invoked.
					correctCons.setAccessible(true);
					constructorsMap.put(cl, correctCons);					
				}
				// This manager is passed as the DatabaseManager argument.
				ret = correctCons.newInstance(this, node);
			} 
			catch (InstantiationException | IllegalAccessException | SecurityException | IllegalArgumentException | InvocationTargetException e) 
			{
				e.printStackTrace();
			}
			return ret;
		});	
	}
	

	/**
	 * Gets all objects found.
	 *
	 * @param <T> the expected instance type
	 * @return the vector
	 * @throws DatabaseException the database exception
	 */
	public <T> List<T> getAllObjects() throws DatabaseException
	{
		Vector<T> ret = new Vector<>();

		List<Node> nodes = getObjectNodes();
		for (Node node : nodes)
		{
			// Each element may be null when a node's class cannot be resolved or instantiated.
			ret.add(getObjectNode(node));
		}
		return ret;
	}
	

	/**
	 * Gets all objects with the required label.
	 *
	 * @param label the label
	 * @return the labeled objects
	 * @throws DatabaseException the database exception
	 */
	public <T> List<T> getLabeledObjects(String label) throws DatabaseException
	{
		Vector<T> ret = new Vector<>();

		List<Node> nodes = getLabeledNodes(label);
		for (Node node : nodes)
		{
			ret.add(getObjectNode(node));
		}
		return ret;
	}
	
	/**
	 * Gets all Nodes of a class.
	 *
	 * @param <T> the expected return type
	 * @param classname the classname
	 * @return the class nodes
	 * @throws DatabaseException the database exception
	 */
	public <T> List<T> getClassNodes(String classname) throws DatabaseException
	{
		// String.valueOf turns a null classname into the text null; backslashes are escaped before
		// quotes, as in cypherLiteral.
		String escaped = String.valueOf(classname).replace("\\", "\\\\").replace("'", "\\'");
		return getMatchingObjects("Match (n) WHERE n.__class = '" + escaped + "' RETURN n");
	}
	
	/**
	 * Gets the nodes of a class extending this one.
	 *
	 * @param <T> the expected return type
	 * @param baseClass the base class
	 * @return the base class nodes
	 * @throws DatabaseException the database exception
	 */
	public <T> Vector<T> getBaseClassNodes(Class<?> baseClass) throws DatabaseException
	{
		Vector<T> ret = new Vector<>();
		
		List<Object> objects = getAllObjects();
		for (Object object : objects)
		{
			if (object != null && baseClass.isAssignableFrom(object.getClass()))
			{
				ret.add((T) object);
			}
		}
		return ret;
	}
	
	/**
	 * Gets the matching objects.
	 *
	 * @param <T> the generic type
	 * @param query the query
	 * @return the matching objects
	 * @throws DatabaseException the database exception
	 */
	public <T> List<T> getMatchingObjects(String query) throws DatabaseException
	{
		// Only the first result column is returned; no rows or a failed query give an empty list.
		return execute(() ->
		{
			List<T> ret = new LinkedList<>();
			
			try 
			{
				Result result = execute(query);
			
				if (!result.hasNext())
				{
					return ret;
				}
				// Column names are read from the result rather than assumed, so any RETURN alias
				// works.
				return result.columnAsObject(result.columns().get(0));
			} 
			catch (DatabaseException e) 
			{
				e.printStackTrace();
				return ret;
			}
		});
	}
	
	/**
	 * Gets the object wrapper corresponding to an UUID, its unique identifier.
	 *
	 * @param <T> the store type
	 * @param uuid the uuid
	 * @return the object by UUID
	 * @throws DatabaseException the database exception
	 */
	public <T> T getObjectByUUID(String uuid) throws DatabaseException
	{
		Node node = getNodeByUniqueProperty("uuid", "uuid", uuid);
		return node == null ? null : getObjectNode(node);
	}

	/**
	 * Creates a node and register it as the specified class instance.
	 *
	 * @param <T> the return type
	 * @param cl the corresponding class
	 * @return the new node, as T type
	 * @throws DatabaseException the database exception
	 */
	public <T> T createObjectNode(Class<?> cl) throws DatabaseException
	{
		return execute(() ->
		{
			try 
			{
				// The node is created bare; convertToObjectNode then adds the labels and the
				// "__class" property.
				Node node = getServer().createNode();
				return convertToObjectNode(node, cl);
			} 
			catch (DatabaseException e) 
			{
				e.printStackTrace();
			}
			return null;
		});
	}

	/**
	 * Sets parameters by Cypher instructions.
	 *
	 * @param node the node
	 * @param map the map containing the parameters to set (key / value)
	 * @throws DatabaseException the database exception
	 */
	public void setProperties(NodeContainer node, Map<String, Object> map) throws DatabaseException
	{
		execute(() ->
		{
			try 
			{
				 String sep = "";
				    // An empty map sets nothing, and would leave a bare SET.
				    if (map.isEmpty())
				    {
				    	return;
				    }
				    // The node is matched by its internal id, and keys and values are escaped the
				    // same way as in node creation.
				    String query = "MATCH (n) WHERE ID(n) = " + node.getNode().getId() + " SET";
				    for (String key : map.keySet())
				    {
						Object value = map.get(key);
						query += sep + " n." + cypherName(key) + " = " + cypherLiteral(value);
						sep = ",";
				    }
				    
				    getServer().execute(query);
			} 
			catch (DatabaseException e) 
			{
				e.printStackTrace();
				throw e;
			}
		});
	}
	
	protected static String cypherName(String key)
	{
		// Backticks inside the name are doubled, e.g. a`b becomes `a``b`.
		return "`" + key.replace("`", "``") + "`";
	}

	private static String cypherLiteral(Object value)
	{
		// Numbers, booleans and null are written bare; values other than arrays are quoted as their
		// toString text.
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
		// Backslashes must be escaped before quotes, or the escape added for each quote would be
		// doubled.
		String escaped = value.toString().replace("\\", "\\\\").replace("'", "\\'");
		return "'" + escaped + "'";
	}
	
	/**
	 * Removes an object node.
	 *
	 * @param node the object to remove
	 * @throws DatabaseException the database exception
	 */
	public void removeObjectNode(NodeContainer node) throws DatabaseException
	{
		execute(() ->
		{
			try 
			{
				node.getNode().delete();
			} 
			catch (DatabaseException e) 
			{
				e.printStackTrace();
				throw e;
			}
		});
	}
	
	/**
	 * Register object as the correct class instance.
	 *
	 * @param node the NodeContainer
	 * @param cl the class
	 * @throws DatabaseException the database exception
	 */
	public void registerAsObjectNode(NodeContainer node, Class<?> cl) throws DatabaseException
	{
		convertToObjectNode(node.getNode(), cl);
	}

	/**
	 * Convert to an object node.
	 *
	 * @param <T> the return type
	 * @param node the node
	 * @param cl the class
	 * @return the corresponding instance, if found
	 * @throws DatabaseException the database exception
	 */
	protected <T> T convertToObjectNode(Node node, Class<?> cl) throws DatabaseException 
	{
		// A null class leaves the node unchanged and returns null.
		if (cl == null)
		{
			return null;
		}
		else
		{
			return execute(() ->
			{
				try 
				{
					// The "__class" label makes the node visible to getObjectNodes, and the
					// class-name label allows per-class label queries.
					node.addLabel("__class");
					node.addLabel(cl.getName());
					// Must be set before getObjectNode, which reads this property to choose the
					// wrapper class.
					node.setProperty("__class", cl.getName());
					return getObjectNode(node);
				} 
				catch (DatabaseException e) 
				{
					e.printStackTrace();
				}
				return null;
			});
		}
	}

	/**
	 * Adds a label to the object.
	 *
	 * @param object the object
	 * @param label the label
	 * @throws DatabaseException the database exception
	 */
	public void addLabel(NodeContainer object, String label) throws DatabaseException
	{
		addLabel(object.getNode(), label);
	}
	
	/**
	 * Removes a label from the object.
	 *
	 * @param object the object
	 * @param label the label
	 * @throws DatabaseException the database exception
	 */
	public void removeLabel(NodeContainer object, String label) throws DatabaseException
	{
		removeLabel(object.getNode(), label);
	}
	
	/**
	 * Checks for a label in the object.
	 *
	 * @param object the object
	 * @param label the label
	 * @return true, if the object has the label
	 * @throws DatabaseException the database exception
	 */
	public boolean hasLabel(NodeContainer object, String label) throws DatabaseException
	{
		return hasLabel(object.getNode(), label);
	}
}
