package net.renlenix.redpill.server;

import java.util.List;

/**
 * The Class Result.
 */
public abstract class Result 
{

    /**
     * Checks for next.
     *
     * @return true, if next element exist
     */
    public abstract boolean hasNext();

    /**
     * Columns.
     *
     * @return the list of columns of this result
     */
    public abstract List<String> columns();

    /**
     * Extracts the next one.
     *
     * @return the next record
     */
    public abstract Record next();

    /**
     * Column as object.
     *
     * @param <T> the generic type
     * @param name the name
     * @return the list
     */
    public abstract <T> List<T> columnAsObject(String name);

    /**
     * Column as node.
     *
     * @param name the name
     * @return the list
     */
    public abstract List<Node> columnAsNode(String name);

    /**
     * Column as relationship.
     *
     * @param name the name
     * @return the list
     */
    public abstract List<Relationship> columnAsRelationship(String name);

}
