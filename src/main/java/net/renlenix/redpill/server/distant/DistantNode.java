/*
 * Represents one node of a remote Neo4j database by keeping the driver's node and the server that
 * fetched it. Most operations send a Cypher statement that finds the node by its internal id
 * through server.execute, so property reads and writes always go to the database. Only the id and
 * the labels come from the cached driver node, which addLabel and removeLabel refresh. Label, type
 * and property key names are spliced into the query text, while property values go as parameters.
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

public class DistantNode extends Node
{
	private DistantServer server;
	private org.neo4j.driver.v1.types.Node node;
	
	/**
	 * Instantiates a new database node.
	 *
	 * @param server the server
	 * @param node the node
	 */
	public DistantNode(DistantServer server, org.neo4j.driver.v1.types.Node node) 
	{
		this.server = server;
		this.node = node;
	}

	@Override
	public void delete() throws DatabaseException 
	{
		server.execute("MATCH (n) WHERE id(n) = " + node.id() + " DELETE n");
		// Clearing the driver node means any later call that reads its id throws
		// NullPointerException, so the wrapper is unusable after delete.
		node = null;
	}

	@Override
	public void addLabel(String label) throws DatabaseException 
	{
		// The changed node is read back and its driver node replaces the cached one, because
		// hasLabel answers from that cached copy.
		node = ((DistantNode) server.execute("MATCH (n) WHERE id(n) = " + node.id() + " SET n:" + label + " RETURN n").columnAsNode("n").get(0)).node;
	}

	@Override
	public void removeLabel(String label) throws DatabaseException 
	{
		node = ((DistantNode) server.execute("MATCH (n) WHERE id(n) = " + node.id() + " REMOVE n:" + label + " RETURN n").columnAsNode("n").get(0)).node;
	}

	@Override
	public boolean hasLabel(String label) throws DatabaseException 
	{
		// Runs no query: labels reflect the cached driver node as fetched, or as last refreshed by
		// addLabel or removeLabel.
		return node.hasLabel(label);
	}

	@Override
	public Relationship createRelationshipTo(Node target, String type) throws DatabaseException 
	{
		List<Relationship> result = server.execute(
				"MATCH (a),(b) WHERE id(a) = " + node.id() + " AND id(b) = " + target.getId() + " CREATE (a)-[r:" + type + "]->(b) RETURN r")
				.columnAsRelationship("r");
		// If either id matches no node, no row comes back and get(0) throws
		// IndexOutOfBoundsException.
		return result.get(0);
	}

	@Override
	public List<Relationship> getRelationships(Relationship.Direction direction) throws DatabaseException 
	{
		List<Relationship> ret = new LinkedList<>();
		// BOTH runs the incoming query and then the outgoing one and concatenates the results;
		// INCOMING or OUTGOING runs just one of them.
		if (direction.equals(Relationship.Direction.BOTH) || direction.equals(Relationship.Direction.INCOMING))
		{
			List<Relationship> result = server.execute(
					"MATCH ()-[r]->(n) WHERE id(n) = " + node.id() + " RETURN DISTINCT r").columnAsRelationship("r");
			ret.addAll(result);
		}
		if (direction.equals(Relationship.Direction.BOTH) || direction.equals(Relationship.Direction.OUTGOING))
		{
			List<Relationship> result = server.execute(
					"MATCH (n)-[r]->() WHERE id(n) = " + node.id() + " RETURN DISTINCT r").columnAsRelationship("r");
			ret.addAll(result);
		}
		return ret;
	}

	@Override
	public List<Relationship> getRelationships(String type, Relationship.Direction direction) throws DatabaseException
	{
		List<Relationship> ret = new LinkedList<>();
		if (direction.equals(Relationship.Direction.BOTH) || direction.equals(Relationship.Direction.INCOMING))
		{
			List<Relationship> result = server.execute(
					"MATCH ()-[r:" + type + "]->(n) WHERE id(n) = " + node.id() + " RETURN DISTINCT r").columnAsRelationship("r");
			ret.addAll(result);
		}
		if (direction.equals(Relationship.Direction.BOTH) || direction.equals(Relationship.Direction.OUTGOING))
		{
			List<Relationship> result = server.execute(
					"MATCH (n)-[r:" + type + "]->() WHERE id(n) = " + node.id() + " RETURN DISTINCT r").columnAsRelationship("r");
			ret.addAll(result);
		}
		return ret;
	}

	@Override
	public boolean hasProperty(String key) throws DatabaseException 
	{
		Result result = server.execute("MATCH (n) WHERE id(n) = " + node.id() + " RETURN n." + key);
		if (result.hasNext())
		{
			Record rec = result.next();
			// Cypher yields null for a missing property, so presence means a non-null value; a
			// missing row, as for a deleted node, also gives false.
			return rec.getAsObject("n." + key) != null;
		}
		return false;
	}

	@Override
	public void setProperty(String key, String value) throws DatabaseException 
	{
		Map<String, Object> parameters = new HashMap<>();
		// The value is passed as a parameter, while the key is written into the query text.
		parameters.put("value", value);
		server.execute("MATCH (n) WHERE id(n) = " + node.id() + " SET n." + key + " = $value", parameters);
	}

	@Override
	public String getProperty(String key) throws DatabaseException 
	{
		Result result = server.execute("MATCH (n) WHERE id(n) = " + node.id() + " RETURN n." + key);
		// Assumes the node still exists so that a row is returned. A missing property gives null,
		// and a non-string value fails the String cast.
		Record rec = result.next();
		return (String) rec.getAsObject("n." + key);
	}

	@Override
	public void removeProperty(String key) throws DatabaseException 
	{
		server.execute("MATCH (n) WHERE id(n) = " + node.id() + " REMOVE n." + key);
	}

	@Override
	public List<String> getPropertyKeys() throws DatabaseException 
	{
		List<String> ret = new LinkedList<>();
		Result result = server.execute("MATCH (n) WHERE id(n) = " + node.id() + " RETURN keys(n)");
		if (result.hasNext())
		{
			Record o = result.next();
			// keys(n) comes back as a single list in a single row; a node without properties gives
			// an empty list.
			for (Object obj :o.getAsList("keys(n)"))
			{
				ret.add((String) obj);
			}
		}
		return ret;
	}

	@Override
	public long getId() throws DatabaseException 
	{
		return node.id();
	}

	@Override
	public boolean equals(Object o) 
	{
		if (o instanceof DistantNode)
		{
			// Two wrappers are equal when their database ids match, regardless of server or cached
			// labels.
			return (node.id() == ((DistantNode) o).node.id());
		}
		return false;
	}

	@Override
	public int hashCode() 
	{
		return node.hashCode();
	}
}
