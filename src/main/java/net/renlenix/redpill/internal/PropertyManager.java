/*
 * Builds Cypher lookups over nodes that carry a __class property and hands them to the inherited
 * query helpers, each wrapped in the inherited execute so the work runs through the server.
 * Property keys and relation types pass through cypherName before being spliced into the query
 * text. Values travel as parameters wherever the query has any. Both constructors just forward to
 * ObjectNodeManager.
 */
package net.renlenix.redpill.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.exceptions.DatabaseException;

public class PropertyManager extends ObjectNodeManager {

	protected PropertyManager(String path) throws DatabaseException
	{
		super(path);
	}
	
	public PropertyManager(String url, String user, String password) throws DatabaseException 
	{
		super(url, user, password);
	}
	
	
	// --------------------------------------------------- INDEXES
	
	public void createIndex(String key) throws DatabaseException 
	{
	    execute (() -> {
	    	// Indexes nodes labelled __class on the given key; this is a label, not the __class
	    	// property the getters below filter on.
	    	getServer().execute( "CREATE INDEX ON :__class(" + cypherName(key) + ");" );
	    });
	}

	// --------------------------------------------------- GETTERS

	public <T> List<T> getObjectsByUniqueProperty(String classname, String key, Object value) throws DatabaseException
	{
		return execute (() -> {
			String query = "Match (n) WHERE n.__class = $classname AND n." + cypherName(key) + " = $value RETURN n";
			System.out.println(query);
			// String.valueOf turns null into the text "null", which keeps Map.of from throwing on
			// a null value; values of other types are compared by their string form.
			return getMatchingObjects(query, Map.of("classname", String.valueOf(classname), "value", String.valueOf(value)));
		});
	}

	public <T> List<T> getObjectsByUniqueProperty(Map<String, String> map) throws DatabaseException 
	{
		return execute (() -> {
			String prefix = "WHERE n.";
			StringBuffer buffer = new StringBuffer("Match (n) ");
			Map<String, Object> parameters = new HashMap<>();
			for (String key : map.keySet())
			{
				buffer.append(prefix);
				buffer.append(cypherName(key));
				// The parameter count is read before the put, so it doubles as the next index and
				// keys become $p0, $p1 and so on. For {name=a, age=3} the text is Match (n) WHERE
				// n.name = $p0 AND n.age = $p1  RETURN n with p0=a and p1=3, in the map's
				// iteration order. An empty map leaves no WHERE clause and matches every node.
				buffer.append(" = $p" + parameters.size());
				parameters.put("p" + parameters.size(), String.valueOf(map.get(key)));
				buffer.append(" ");
				prefix = "AND n.";
			}
			buffer.append(" RETURN n");

			return getMatchingObjects(buffer.toString(), parameters);	
		});
	}

	public <T> List<T> getObjectsOrderByProperty(Node parent, String relation, String key) throws DatabaseException
	{
		return execute (() -> {
			// Follows relation edges outward from parent, whose id is written into the query text,
			// and sorts the targets by key.
			return getMatchingObjects("Match (c)-[:"+ cypherName(relation) + "]->(n) WHERE id(c) = " + parent.getId() + " RETURN n ORDER BY n." + cypherName(key));
			
		});
	}

	public <T> List<T> getObjectsOrderedByProperty(String classname, String key) throws DatabaseException 
	{
		return execute (() -> {
			return  getMatchingObjects("Match (n) WHERE n.__class = $classname RETURN n ORDER BY n."+ cypherName(key), Map.of("classname", String.valueOf(classname)));
		});
	}

	public <T> T getObjectByUniqueProperty( String key, Object value) throws DatabaseException
	{
		return execute (() -> {
			T ret = null;
			// A null node means no match, so null is returned without building an object.
			Node node = getNodeByUniqueProperty("__class", key, value);
			if( node != null)
			{
				ret = getObject(node);
			}
			return ret;
		});
	}
}
