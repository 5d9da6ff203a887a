/*
 * Base for nodes and relationships holding key-value properties; each typed setProperty overload
 * converts its value with the wrapper type's toString and hands the text to the one abstract
 * String setter, so subclasses only ever store strings.
 */
package net.renlenix.redpill.content;

import java.util.List;

import net.renlenix.redpill.exceptions.DatabaseException;

public abstract class PropertyContainer
{
	public abstract boolean hasProperty(String key) throws DatabaseException;

	public abstract void setProperty(String key, String value) throws DatabaseException;

	/**
	 * For example, setProperty("age", 42) stores "42" and getProperty("age") gives back the text
	 * "42", which the caller must parse itself.
	 */
	public void setProperty(String key, int value) throws DatabaseException
	{
		setProperty(key, Integer.toString(value));
	}

	public void setProperty(String key, double value) throws DatabaseException
	{
		// Double.toString can switch to exponent form, so 1e10 is stored as "1.0E10".
		setProperty(key, Double.toString(value));
	}

	public void setProperty(String key, float value) throws DatabaseException
	{
		setProperty(key, Float.toString(value));
	}

	public void setProperty(String key, long value) throws DatabaseException
	{
		setProperty(key, Long.toString(value));
	}

	public void setProperty(String key, boolean value) throws DatabaseException
	{
		setProperty(key, Boolean.toString(value));
	}

	public void setProperty(String key, byte value) throws DatabaseException
	{
		setProperty(key, Byte.toString(value));
	}

	public abstract String getProperty(String key) throws DatabaseException;

	public abstract void removeProperty(String key) throws DatabaseException;

	public abstract List<String> getPropertyKeys() throws DatabaseException;
	
	/**
	 * The id is a long. DatabaseManager writes it into queries as a number, matched with id().
	 */
	public abstract long getId() throws DatabaseException;

}
