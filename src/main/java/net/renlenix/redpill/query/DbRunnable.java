/*
 * Work returning a value, handed to a server's execute; may throw DatabaseException.
 */
package net.renlenix.redpill.query;

import net.renlenix.redpill.exceptions.DatabaseException;

@FunctionalInterface
public interface DbRunnable {
	public Object run() throws DatabaseException ; 
}
