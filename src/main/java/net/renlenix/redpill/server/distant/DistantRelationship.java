/*
 * Represents one relationship of a remote Neo4j database, holding the driver's relationship and
 * the server that returned it. Every operation except getId, equals and hashCode runs a Cypher
 * statement that locates the relationship by its internal id. Start node, end node, type and
 * properties are therefore fetched fresh on every call. Property keys are written into the query
 * text and values are sent as parameters, as in DistantNode.
 */
package net.renlenix.redpill.server.distant;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.content.Record;
import net.renlenix.redpill.content.Relationship;
import net.renlenix.redpill.content.Result;
import net.renlenix.redpill.exceptions.DatabaseException;

public class DistantRelationship extends Relationship
{
	private DistantServer server;
	private org.neo4j.driver.v1.types.Relationship relation;
	
	/**
	 * Instantiates a new database relationship.
	 *
	 * @param server the server
	 * @param relation the relation
	 */
	public DistantRelationship(DistantServer server, org.neo4j.driver.v1.types.Relationship relation) 
	{
		this.server = server;
		this.relation = relation;
	}

	@Override
	public void delete() throws DatabaseException 
	{
		server.execute("MATCH ()-[r]->() WHERE id(r) = " + relation.id() + " DELETE r");
		// After delete the relationship field is null, so later calls that read its id throw
		// NullPointerException.
		relation = null;
	}

	@Override
	public boolean hasProperty(String key) throws DatabaseException 
	{
		Result result = server.execute("MATCH ()-[r]->() WHERE id(r) = " + relation.id() + " RETURN r." + key);
		if (result.hasNext())
		{
			return result.next().getAsObject("r." + key) != null;
		}
		return false;
	}

	@Override
	public void setProperty(String key, String value) throws DatabaseException 
	{
		Map<String, Object> parameters = new HashMap<>();
		// value must be non-null, since calling toString on null throws.
		parameters.put("value", value.toString());
		server.execute("MATCH ()-[r]->() WHERE id(r) = " + relation.id() + " SET r." + key + " = $value", parameters);
	}

	@Override
	public String getProperty(String key) throws DatabaseException 
	{
		Result result = server.execute("MATCH ()-[r]->() WHERE id(r) = " + relation.id() + " RETURN r." + key);
		Record rec = result.next();
		return (String) rec.getAsObject("r." + key);
	}

	@Override
	public void removeProperty(String key) throws DatabaseException 
	{
		server.execute("MATCH ()-[r]->() WHERE id(r) = " + relation.id() + " REMOVE r." + key);
	}

	@Override
	public List<String> getPropertyKeys() throws DatabaseException 
	{
		List<String> ret = new LinkedList<>();
		Result result = server.execute("MATCH ()-[r]->() WHERE id(r) = " + relation.id() + " RETURN keys(r)");
		if (result.hasNext())
		{
			for (Object obj : result.next().getAsList("keys(r)"))
			{
				ret.add((String) obj);
			}
		}
		return ret;
	}

	@Override
	public long getId() throws DatabaseException 
	{
		return relation.id();
	}

	@Override
	public Node getStartNode() throws DatabaseException 
	{
		List<Node> result = server.execute("MATCH (n)-[r]->() WHERE id(r) = " + relation.id() + " RETURN n").columnAsNode("n");
		// The list is empty when the relationship no longer exists, which gives null instead of an
		// exception.
		return result.isEmpty() ? null : result.get(0);
	}

	@Override
	public Node getEndNode() throws DatabaseException 
	{
		List<Node> result = server.execute("MATCH ()-[r]->(n) WHERE id(r) = " + relation.id() + " RETURN n").columnAsNode("n");
		return result.isEmpty() ? null : result.get(0);
	}

	@Override
	public String getType() throws DatabaseException 
	{
		// The alias rt names the column read below; null is returned when no row matches.
		Result result = server.execute("MATCH ()-[r]->() WHERE id(r) = " + relation.id() + " RETURN type(r) as rt");
		if (result.hasNext())
		{
			Record rec = result.next();
			return (String) rec.getAsObject("rt");
		}
		return null;
	}

	@Override
	public boolean equals(Object o) 
	{
		if (o instanceof DistantRelationship)
		{
			return (relation.id() == ((DistantRelationship) o).relation.id());
		}
		return false;
	}

	@Override
	public int hashCode() 
	{
		return relation.hashCode();
	}
}
