package net.renlenix.redpill.server;

import java.util.List;

import net.renlenix.redpill.exceptions.DatabaseException;

/**
 * The Class Node.
 */
public abstract class Node extends PropertyContainer
{
    
    /**
     * Delete node.
     *
     * @throws DatabaseException the database exception
     */
    public abstract void delete() throws DatabaseException ;

    /**
     * Adds the label.
     *
     * @param label the label
     * @throws DatabaseException the database exception
     */
    public abstract void addLabel(String label) throws DatabaseException ;

    /**
     * Removes the label.
     *
     * @param label the label
     * @throws DatabaseException the database exception
     */
    public abstract void removeLabel(String label) throws DatabaseException ;

    /**
     * Checks for label.
     *
     * @param label the label
     * @return true, if successful
     * @throws DatabaseException the database exception
     */
    public abstract boolean hasLabel(String label) throws DatabaseException ;

    /**
     * Creates the relationship to another node.
     *
     * @param node the node
     * @param relationshipType the relationship type
     * @return the relationship
     * @throws DatabaseException the database exception
     */
    public abstract Relationship createRelationshipTo(Node node, String relationshipType) throws DatabaseException ;
 
    /**
     * Gets all relationships to or from this node.
     *
     * @param direction the wanted direction
     * @return the matching relationships
     * @throws DatabaseException the database exception
     */
    public abstract List<Relationship> getRelationships(Direction direction) throws DatabaseException ;

    /**
     * Gets the all relationships of wanted direction and type.
     *
     * @param type the wanted type
     * @param direction the wanted direction
     * @return the matching relationships
     * @throws DatabaseException the database exception
     */
    public abstract List<Relationship> getRelationships(String type, Direction direction) throws DatabaseException ;

    /**
     * The Enum Direction defines the direction of requested relationships.
     */
    public enum Direction {
        
        /** Defines the relationships going to this node. */
        INCOMING, 
 /** Defines the relationships leaving this node .*/
        OUTGOING, 
 /** Defines all relationships.*/
        BOTH 
    }
}
