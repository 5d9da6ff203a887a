package net.renlenix.redpill.exceptions;

/**
 * Checked exception thrown when a database operation fails.
 */
public class DatabaseException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new database exception.
	 *
	 * @param message the message
	 */
	public DatabaseException(String message)
	{
		super(message);
	}

	/**
	 * Instantiates a new database exception.
	 *
	 * @param cause the cause
	 */
	public DatabaseException(Throwable cause)
	{
		super(cause);
	}
}
