package net.renlenix.redpill;

import java.util.Map;

import net.renlenix.redpill.exceptions.DatabaseException;
import net.renlenix.redpill.internal.PropertyManager;

/**
 * An object of a class extending PropertyContainer is a wrapper
 * for a Neo4j PropertyContainer
 * It just register this PropertyContainer to be managed as a Node or Relation.
 * <br>
 */
public class PropertyContainer
{
	/** The database where this is registered. */
	private PropertyManager base;
	
	/** The wrapped container. */
	private net.renlenix.redpill.content.PropertyContainer container;
	
	/** The initially properties to set, during construction.  */
	private Map<String, Object> initialToSet = null;
	
	/**
	 * Instantiates a new property container.
	 *
	 * @param propertyManager the PropertyManager
	 * @param container the PropertyContainer
	 * @throws DatabaseException the database exception
	 */
	protected PropertyContainer(PropertyManager propertyManager, net.renlenix.redpill.content.PropertyContainer container) throws DatabaseException 
	{
		// Both fields must be set before setProperty, which reads them.
		base = propertyManager;
		this.container = container;
		// The class name is stored so that getObjectNode can later rebuild the same wrapper type
		// by reflection.
		setProperty("__class", this.getClass().getName());
		propertyManager.convertToUUID(container);
		
		if (initialToSet != null)
		{
			for (String key : initialToSet.keySet())
			{
				try 
				{
					propertyManager.setProperty(container, key, initialToSet.get(key));
				} 
				catch (DatabaseException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Gets the property container.
	 *
	 * @return the property container
	 */
	public net.renlenix.redpill.content.PropertyContainer getPropertyContainer()
	{
		return container;
	}

	/**
	 * Hash code.
	 *
	 * @see java.lang.Object#hashCode()
	 * @return the int
	 */
	@Override
	public int hashCode()
	{
		// Delegates to the wrapped container so two wrappers of the same container hash alike,
		// matching equals.
		return container == null ? super.hashCode() : container.hashCode();
	}

	/**
	 * Equals.
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 * @param o the o
	 * @return true, if successful
	 */
	@Override
	public boolean equals(Object o)
	{
		// Wrappers compare by their wrapped container, so distinct wrapper instances of one node
		// or relationship are equal.
		return (o instanceof PropertyContainer) && container.equals(((PropertyContainer) o).getPropertyContainer());
	}
	
	/**
	 * To string.
	 *
	 * @see java.lang.Object#toString()
	 * @return the string
	 */
	@Override
	public String toString() {
		return "PropertyContainer[]";
	}
	
	/**
	 * Gets the container property value associated to the requested key.
	 * 
	 * <br>Property can be 
	 * <li> primitive such as <ul>
	 * <li> boolean 
	 * <li> double
	 * <li> float
	 * <li> int
	 * <li> long
	 * <li> String
	 *  <br></ul>
	 * <li> a Serializable object such as boolean[], double[], float[],
	 *  <br>int[], long[] or String[] </li>
	 * <br>Other object cannot be used as property.
	 * @param key : the key of the parameter.
	 * 
	 * @return the correspondent current property
	 * 
	 * @throws DatabaseException the database exception if cannot be retrieved
	 */
	public Object getProperty(String key) throws DatabaseException
	{
		return base.getProperty(getPropertyContainer(), key);
	}

	/**
	 * Returns all node properties
	 *
	 * @return a map of all node properties
	 * @throws DatabaseException the database exception
	 */
	public Map<String, Object> getProperties() throws DatabaseException
	{
		return base.getProperties(getPropertyContainer());
	}

	/**
	 * Removes the property value associated to the requested key,
	 * if it exists.
	 * 
	 * @param key : the key of the parameter.
	 * 
	 * @throws DatabaseException the database exception if cannot be reached
	 */
	public void removeProperty(String key) throws DatabaseException
	{
		base.removeProperty(getPropertyContainer(), key);
	}

	/**
	 * Sets a property to the container.
	 * <br>This set value replaces the previous one corresponding to the same key.
	 * <br>Property can be 
	 * <li> primitive such as <ul>
	 * <li> boolean 
	 * <li> double
	 * <li> float
	 * <li> int
	 * <li> long
	 * <li> String
	 * </ul>
	 * <li> a Serializable object such as boolean[], double[], float[],
	 * <br>int[], long[] or String[] 
	 * </li>
	 * <br>Other object cannot be used as property.
	 *
	 * @param <T> the generic type
	 * @param key : the key of the parameter.
	 * @param value : The property object.
	 * 
	 * @throws DatabaseException the database exception if cannot be reached
	 */
	public <T> void setProperty(String key, T value) throws DatabaseException
	{
		base.setProperty(getPropertyContainer(), key, value);
	}
	
	/**
	 * Gets the universal "uuid" property value.
	 *
	 * @return the uuid
	 * @throws DatabaseException the database exception
	 */
	public String getUuid() throws DatabaseException
	{
		// The cast fails if the stored "uuid" value is not a String.
		return (String) getProperty("uuid");
	}
	
	/**
	 * Gets the associated property manager.
	 *
	 * @return the base
	 */
	public PropertyManager getBase()
	{
		return base;
	}
	
	/**
	 * Checks if the property exists.
	 *
	 * @param key : the key of the parameter.
	 * @return true, if it exists
	 */
	public boolean hasProperty(String key)
	{
		// Existence means only that the lookup did not throw a DatabaseException; the returned
		// value is not examined.
		try 
		{
			getProperty(key);
		} 
		catch (DatabaseException e) 
		{
			return false;
		}
		return true;
	}

	/**
	 * Checks if the property exists and is of the expected class. 
	 *
	 * @param key : the key of the parameter.
	 * @param referenceClass the reference class
	 * @return true, if it exists
	 */
	public boolean hasProperty(String key, Class<?> referenceClass)
	{
		try 
		{
			Object object = getProperty(key);
			// True only when the stored value's runtime class is the reference class or a subclass
			// of it.
			return referenceClass.isAssignableFrom(object.getClass());
		} 
		catch (DatabaseException e) 
		{
			return false;
		}
	}
	
	/**
	 * Gets the property value, if it exists.
	 * <br>If the property cannot be retrieved, null is returned
	 *
	 * @param <T> the desired return class
	 * @param key : the key of the parameter.
	 * @return the property value, or null
	 * 
	 */
	@SuppressWarnings("unchecked")
	public <T> T getPropertyValue(String key) 
	{
		try 
		{
			// The cast is unchecked, so a wrong T surfaces as ClassCastException where the caller
			// assigns the result.
			return (T) getProperty(key);
		} 
		catch (DatabaseException e) 
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sets the property value.
	 *
	 * @param key : the key of the parameter.
	 * @param value the value
	 */
	public void setPropertyValue(String key, Object value)
	{
		try 
		{
			// Unlike setProperty, failures are printed and swallowed instead of thrown.
			base.setProperty(getPropertyContainer(), key, value);
		} 
		catch (DatabaseException e) 
		{
			e.printStackTrace();
		}
	}
}
