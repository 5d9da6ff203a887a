package net.renlenix.redpill.server.embedded;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.content.Record;
import net.renlenix.redpill.content.Relationship;

/**
 * The Class EmbeddedRecord.
 */
public class EmbeddedRecord extends Record
{
	/** The map. */
	private Map<String, Object> map;

	/**
	 * Instantiates a new embedded record.
	 *
	 * @param map the map
	 */
	public EmbeddedRecord(Map<String, Object> map)
	{
		// The map is kept as given, so asMap returns this same instance and changes show on both
		// sides.
		this.map = map;
	}

	/**
	 * As map.
	 *
	 * @return the map
	 */
	@Override
	public Map<String, Object> asMap()
	{
		return map;
	}

	/**
	 * Gets the as object.
	 *
	 * @param column the column
	 * @return the as object
	 */
	@Override
	public Object getAsObject(String column)
	{
		return map.get(column);
	}

	/**
	 * Gets the as list.
	 *
	 * @param column the column
	 * @return the as list
	 */
	@Override
	public List<Object> getAsList(String column)
	{
		List<Object> list = new LinkedList<>();
		// A list value gives its elements, a missing or null value an empty list, and any other
		// value a one-element list.
		Object value = map.get(column);
		if (value instanceof Collection)
		{
			list.addAll((Collection<?>) value);
		}
		else if (value != null)
		{
			list.add(value);
		}

		return list;
	}

	/**
	 * Gets the as node.
	 *
	 * @param column the column.
	 * @return the node
	 */
	@Override
	public Node getAsNode(String column)
	{
		// A missing column wraps null; a value that is not a graph node fails the cast.
		return new EmbeddedNode((org.neo4j.graphdb.Node) map.get(column));
	}

	/**
	 * Gets the as relationship.
	 *
	 * @param column the column.
	 * @return the relationship
	 */
	@Override
	public Relationship getAsRelationship(String column)
	{
		return new EmbeddedRelationship((org.neo4j.graphdb.Relationship) map.get(column));
	}

	/**
	 * Keys.
	 *
	 * @return the list
	 */
	@Override
	public List<String> keys()
	{
		List<String> ret = new LinkedList<>();
		ret.addAll(map.keySet());
		return ret;
	}
}
