package net.renlenix.redpill.server;

import java.util.List;
import java.util.Map;

/**
 * The Class Record.
 */
public abstract class Record 
{

	/**
	 * Gets the as map.
	 *
	 * @return the as map
	 */
	public abstract Map<String, Object> asMap();

	/**
	 * Gets the wanted item as object.
	 *
	 * @param name the name
	 * @return the item
	 */
	public abstract Object getAsObject(String name);

	/**
	 * Gets the wanted item as node.
	 *
	 * @param name the name
	 * @return the item
	 */
	public abstract Node getAsNode(String name);

	/**
	 * Gets the wanted item as relationship.
	 *
	 * @param name the name
	 * @return the item
	 */
	public abstract Relationship getAsRelationship(String name);

	/**
	 * Gets the keys.
	 *
	 * @return the keys
	 */
	public abstract List<String> keys();

	/**
	 * Gets the as list.
	 *
	 * @param name the name
	 * @return the as list
	 */
	public abstract List<Object> getAsList(String name);
}
