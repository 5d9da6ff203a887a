package net.renlenix.redpill;

import net.renlenix.redpill.exceptions.DatabaseException;
import net.renlenix.redpill.internal.RelationManager;
import net.renlenix.redpill.content.Relationship;

/**
 * A object of a class extending RelationContainer builds an instance 
 * that can be managed as a Neo4j Relationship.
 * <br>
 */
public class RelationContainer extends PropertyContainer 
{

	/**
	 * Instantiates a new RelationContainer. 
	 * 
	 * @param relationManager the relation manager
	 * @param relation the relation
	 * 
	 * @throws DatabaseException the database exception
	 */
	public RelationContainer(RelationManager relationManager, Relationship relation) throws DatabaseException 
	{
		super(relationManager, relation);
	}
	
	/**
	 * Gets the relation.
	 *
	 * @return the relation
	 */
	public Relationship getRelation()
	{
		return (Relationship) getPropertyContainer();
	}

	/**
	 * Gets the start.
	 *
	 * @param <T> the expected return class
	 * @return the NodeContainer or null if not valid Neo4j Node
	 * @throws DatabaseException the database exception
	 */
	public <T extends NodeContainer> T getStart() throws DatabaseException
	{
		// The wrapper type comes from the start node's "__class" property; null is returned when
		// that property is missing.
		return getBase().execute(() -> getBase().getObjectNode(getRelation().getStartNode()));
	}
	
	/**
	 * Gets the end.
	 *
	 * @param <T> the expected return class
	 * @return the NodeContainer or null if not valid Neo4j Node
	 * @throws DatabaseException the database exception
	 */
	public <T extends NodeContainer> T getEnd() throws DatabaseException
	{
		// Same rules as getStart, applied to the end node.
		return getBase().execute(() -> getBase().getObjectNode(getRelation().getEndNode()));
	}
}
