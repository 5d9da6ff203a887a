package net.renlenix.redpill.server;

import java.util.List;

import net.renlenix.redpill.exceptions.DatabaseException;

/**
 * The Class PropertyContainer.
 * Used to manage sets of couples [name - value]
 */
public abstract class PropertyContainer
{
    
    /**
     * Checks for if wanted name is a property.
     *
     * @param name the name
     * @return true, if the given name is a property
     * @throws DatabaseException the database exception
     */
    public abstract boolean hasProperty(String name) throws DatabaseException ;

    /**
     * Sets wanted named property with given value.
     *
     * @param name the name
     * @param value the value
     * @throws DatabaseException the database exception
     */
    public abstract void setProperty(String name, Object value) throws DatabaseException ;

    /**
     * Gets the property of given name.
     *
     * @param name the name
     * @return the property
     * @throws DatabaseException the database exception
     */
    public abstract Object getProperty(String name) throws DatabaseException ;

    /**
     * Removes wanted property.
     *
     * @param name the name
     * @throws DatabaseException the database exception
     */
    public abstract void removeProperty(String name) throws DatabaseException ;

    /**
     * Gets the property keys stored.
     *
     * @return the property keys
     * @throws DatabaseException the database exception
     */
    public abstract List<String> getPropertyKeys() throws DatabaseException ;

    /**
     * Gets this property container id.
     * The id is database specific
     *
     * @return the id
     * @throws DatabaseException the database exception
     */
    public abstract long getId() throws DatabaseException;
}
