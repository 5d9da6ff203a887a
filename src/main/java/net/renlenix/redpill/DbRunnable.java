package net.renlenix.redpill;

/**
 * Functional interface to simplify database multithreading calls.
 */
@FunctionalInterface
public interface DbRunnable
{

	/**
	 * This function will be executed in database thread and typically contains database queries or object creation.
	 *
	 * @return the result of the object creation or query. May be null.
	 */
	Object run();
}
