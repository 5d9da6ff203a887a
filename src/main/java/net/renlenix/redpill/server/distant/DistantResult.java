/*
 * Wraps a driver StatementResult and offers both row-by-row reading through hasNext and next and
 * whole-column reading. On first use, the column methods drain the remaining rows into records and
 * then reuse that list, so several columns can be read from one result. After that the stream is
 * empty and hasNext returns false. Rows already taken with next do not appear in any column.
 */
package net.renlenix.redpill.server.distant;

import java.util.LinkedList;
import java.util.List;

import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.content.Relationship;
import net.renlenix.redpill.content.Result;

import org.neo4j.driver.v1.Record;
import org.neo4j.driver.v1.StatementResult;

public class DistantResult extends Result
{
	private DistantServer server;
	private StatementResult result;
	private List<Record> records = null;
	
	/**
	 * Instantiates a new distant query result.
	 *
	 * @param server the server
	 * @param res the Neo4J provided result
	 */
	public DistantResult(DistantServer server, StatementResult res) 
	{
		this.server = server;
		result = res;
	}

	@Override
	public List<Node> columnAsNode(String name) 
	{
		if (records == null)
		{
			records = result.list();
		}
		List<Node> ret = new LinkedList<>();
		for (Record record : records)
		{
			ret.add(new DistantNode(server, record.get(name).asNode()));
		}
		return ret;
	}

	@Override
	public List<Relationship> columnAsRelationship(String name) 
	{
		if (records == null)
		{
			records = result.list();
		}
		List<Relationship> ret = new LinkedList<>();
		for (Record record : records)
		{
			ret.add(new DistantRelationship(server, record.get(name).asRelationship()));
		}
		return ret;
	}

	@Override
	public <T> List<T> columnAsObject(String name) 
	{
		if (records == null)
		{
			// With no rows left, an empty list is cached directly.
			if (result.hasNext())
			{
				records = result.list();
			}
			else
			{
				records = new LinkedList<>();
			}
		}
		List<T> ret = new LinkedList<>();
		for (Record record : records)
		{
			// The cast is unchecked, so a wrong element type only fails where the caller uses the
			// element.
			ret.add((T) record.get(name).asObject());
		}
		return ret;
	}

	@Override
	public boolean hasNext() 
	{
		return result.hasNext();
	}

	@Override
	public List<String> columns() 
	{
		return result.keys();
	}

	@Override
	public net.renlenix.redpill.content.Record next() 
	{
		return new DistantRecord(server, result.next());
	}
}
