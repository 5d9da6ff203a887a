/*
 * Adapts one Neo4j driver record to the library's Record type and passes plain values straight
 * through. Node and relationship columns are wrapped as DistantNode and DistantRelationship bound
 * to the same server, so further calls on them query that server. Each getAsNode or
 * getAsRelationship call builds a new wrapper.
 */
package net.renlenix.redpill.server.distant;

import java.util.List;
import java.util.Map;

import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.content.Record;
import net.renlenix.redpill.content.Relationship;

public class DistantRecord extends Record
{
	private DistantServer server;
	private org.neo4j.driver.v1.Record record;
	
	/**
	 * Instantiates a new database record.
	 *
	 * @param server the server
	 * @param record the Neo4J provided record
	 */
	public DistantRecord(DistantServer server, org.neo4j.driver.v1.Record record) 
	{
		this.server = server;
		this.record = record;
	}

	@Override
	public Map<String, Object> asMap() 
	{
		return record.asMap();
	}

	@Override
	public Object getAsObject(String column) 
	{
		return record.get(column).asObject();
	}

	@Override
	public List<Object> getAsList(String column) 
	{
		return record.get(column).asList();
	}

	@Override
	public Node getAsNode(String column) 
	{
		return new DistantNode(server, record.get(column).asNode());
	}

	@Override
	public Relationship getAsRelationship(String column) 
	{
		return new DistantRelationship(server, record.get(column).asRelationship());
	}

	@Override
	public List<String> keys() 
	{
		return record.keys();
	}
}
