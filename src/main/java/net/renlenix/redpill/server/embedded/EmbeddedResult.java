package net.renlenix.redpill.server.embedded;

import java.util.LinkedList;
import java.util.List;

import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.content.Record;
import net.renlenix.redpill.content.Relationship;
import net.renlenix.redpill.content.Result;

import org.neo4j.graphdb.ResourceIterator;

/**
 * The Class EmbeddedResult.
 */
public class EmbeddedResult extends Result
{
	/** The result. */
	org.neo4j.graphdb.Result result;
	
	/**
	 * Instantiates a new embedded result.
	 *
	 * @param res the res
	 */
	public EmbeddedResult(org.neo4j.graphdb.Result res)
	{
		result = res;
	}
	
	/**
	 * Column as.
	 *
	 * @param name the name
	 * @return the list
	 */
	@Override
	public List<Node> columnAsNode(String name)
	{
		// Values are not filtered: a column holding non-node values still yields them, typed as
		// Node only by the unchecked cast.
		return columnAsObject(name);
	}
	
	/**
	 * Column as.
	 *
	 * @param name the name
	 * @return the list
	 */
	@Override
	public List<Relationship> columnAsRelationship(String name)
	{
		return columnAsObject(name);
	}
	
	/**
	 * Column as.
	 *
	 * @param name the name
	 * @return the list
	 */
	@Override
	public <T> List<T> columnAsObject(String name)
	{
		// Graph nodes and relationships are wrapped in Embedded types; any other value is added
		// unchanged. The cast to T is unchecked.
		List<T> ret = new LinkedList<T>();
		
		ResourceIterator<?> res = result.columnAs(name);
		while(res.hasNext())
		{
			Object object = res.next();
			if(object instanceof org.neo4j.graphdb.Node)
			{
				ret.add((T) new EmbeddedNode((org.neo4j.graphdb.Node)object));
			}
			else
			{
				if(object instanceof org.neo4j.graphdb.Relationship)
				{
					ret.add((T) new EmbeddedRelationship((org.neo4j.graphdb.Relationship)object));
				}
				else
				{
					ret.add((T)object);
				}
			}
		}
		return ret;
	}
	
	
	/**
	 * Checks for next.
	 *
	 * @return true, if successful
	 */
	@Override
	public boolean hasNext()
	{
		return result.hasNext();
	}
	
	/**
	 * Columns.
	 *
	 * @return the list
	 */
	@Override
	public List<String> columns()
	{
		return result.columns();
	}
	
	/**
	 * Next.
	 *
	 * @return the record
	 */
	@Override
	public Record next()
	{
		// Each row map is wrapped directly, so the record holds the same map the row came in.
		return new EmbeddedRecord(result.next());
	}
}
