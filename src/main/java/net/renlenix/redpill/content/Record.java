/*
 * One row of a query result, read whole as a column-to-value map or one column at a time as a
 * node, relationship, list or plain object; each accessor may throw DatabaseException.
 */
package net.renlenix.redpill.content;

import java.util.List;
import java.util.Map;

import net.renlenix.redpill.exceptions.DatabaseException;

public abstract class Record
{
	public abstract Map<String, Object> asMap() throws DatabaseException;

	public abstract Object getAsObject(String column) throws DatabaseException;

	public abstract Node getAsNode(String column) throws DatabaseException;

	public abstract Relationship getAsRelationship(String column) throws DatabaseException;

	public abstract List<String> keys() throws DatabaseException;

	public abstract List<Object> getAsList(String column) throws DatabaseException;

}
