package net.renlenix.redpill;

/**
 * Functional interface to simplify database multithreading calls.
 */
@FunctionalInterface
public interface DbVoidRunnable
{

	/**
	 * This function will be executed in database thread and typically contains various database actions.
	 */
	void run();
}
