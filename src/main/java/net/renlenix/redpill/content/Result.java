/*
 * Query result read row by row, calling hasNext before each next to get a Record, or by column
 * key, which yields that column's values as a list of objects, nodes or relationships.
 */
package net.renlenix.redpill.content;

import java.util.List;

import net.renlenix.redpill.exceptions.DatabaseException;

public abstract class Result
{
	
	public abstract <T> List<T> columnAsObject(String key) throws DatabaseException;

	public abstract boolean hasNext() throws DatabaseException;

	public abstract List<String> columns() throws DatabaseException;

	public abstract Record next() throws DatabaseException;

	public abstract List<Node> columnAsNode(String key) throws DatabaseException;

	public abstract List<Relationship> columnAsRelationship(String key) throws DatabaseException;

}
