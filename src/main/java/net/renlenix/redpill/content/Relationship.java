/*
 * Directed, typed edge between two nodes that also carries properties; Direction selects which of
 * a node's edges to fetch: incoming, outgoing or both.
 */
package net.renlenix.redpill.content;

import net.renlenix.redpill.exceptions.DatabaseException;

public abstract class Relationship extends PropertyContainer
{
	public abstract void delete() throws DatabaseException;
	
	public abstract Node getStartNode() throws DatabaseException;
	
	public abstract Node getEndNode() throws DatabaseException;
	
	public abstract String getType() throws DatabaseException;
	
	public static enum Direction
	{
		INCOMING,
		OUTGOING,
		BOTH;
	}

}
