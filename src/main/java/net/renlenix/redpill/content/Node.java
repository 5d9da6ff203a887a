/*
 * Abstract graph node that adds labels, deletion and relationship access to the property methods
 * of PropertyContainer; concrete subclasses supply the storage, and getRelationship builds on the
 * abstract getRelationships lookup for one name and direction.
 */
package net.renlenix.redpill.content;

import java.util.List;

import net.renlenix.redpill.exceptions.DatabaseException;

public abstract class Node extends PropertyContainer
{
	public abstract void delete() throws DatabaseException;

	public abstract void addLabel(String label) throws DatabaseException;

	public abstract void removeLabel(String label) throws DatabaseException;

	public abstract boolean hasLabel(String label) throws DatabaseException;

	public abstract Relationship createRelationshipTo(Node end, String name) throws DatabaseException;

	public abstract List<Relationship> getRelationships(Relationship.Direction direction) throws DatabaseException;
	
	public abstract List<Relationship> getRelationships(String relationName, Relationship.Direction direction) throws DatabaseException;

	public Relationship getRelationship(String relationName, Relationship.Direction direction) throws DatabaseException
	{
		List<Relationship> found = getRelationships(relationName, direction);
		// Only a single match is returned; no match and several matches both throw a
		// DatabaseException wrapping a NullPointerException, so callers cannot tell those two
		// cases apart.
		if(found.size() == 1)
		{
			return found.get(0);
		}
		// TODO or last one ?
		throw new DatabaseException(new NullPointerException());
	}
}
