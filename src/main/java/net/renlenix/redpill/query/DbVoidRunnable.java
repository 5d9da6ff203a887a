/*
 * Same as DbRunnable, but for work that returns nothing.
 */
package net.renlenix.redpill.query;

import net.renlenix.redpill.exceptions.DatabaseException;

@FunctionalInterface
public interface DbVoidRunnable {
	public void run() throws DatabaseException ; 
}
