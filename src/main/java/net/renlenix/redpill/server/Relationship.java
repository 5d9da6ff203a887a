package net.renlenix.redpill.server;

/**
 * The Class Relationship.
 */
public abstract class Relationship extends PropertyContainer
{

    /**
     * Delete.
     */
    public abstract void delete();

    /**
     * Gets the start node.
     *
     * @return the start node
     */
    public abstract Node getStartNode();

    /**
     * Gets the end node.
     *
     * @return the end node
     */
    public abstract Node getEndNode();

    /**
     * Gets the type.
     *
     * @return the type
     */
    public abstract String getType();
}
