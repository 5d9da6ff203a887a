package net.renlenix.redpill.server;

import java.util.List;
import java.util.Map;

import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.content.Relationship;
import net.renlenix.redpill.content.Result;
import net.renlenix.redpill.exceptions.DatabaseException;
import net.renlenix.redpill.query.DbRunnable;
import net.renlenix.redpill.query.DbVoidRunnable;

public abstract class AbstractServer 
{
	/**
	 * Close this server and any underlying connection.
	 * @throws DatabaseException if database operation fails
	 */
	public abstract void close() throws DatabaseException;
	
	/**
	 * Get all relations in the base.
	 * @return the corresponding collection of relations.
	 * @throws DatabaseException if database operation fails
	 */
	public abstract List<Relationship> getAllRelationships() throws DatabaseException;

	/**
	 * Get all nodes in the base.
	 * @return the corresponding collection of nodes.
	 * @throws DatabaseException if database operation fails
	 */
	public abstract List<Node> getAllNodes() throws DatabaseException;

	/**
	 * Execute a database query.
	 * @param query the database query.
	 * @return the corresponding runnable return.
	 * @throws DatabaseException if database operation fails
	 */
	public abstract <T> T execute(DbRunnable query) throws DatabaseException;

	/**
	 * Execute a database query.
	 * @param query the database query.
	 * @return the corresponding results.
	 * @throws DatabaseException if database operation fails
	 */
	public abstract Result execute(String query) throws DatabaseException;

	/**
	 * Execute a database query.
	 * @param query the database query.
	 * @param parameters query parameters.
	 * @return the corresponding results.
	 * @throws DatabaseException if database operation fails
	 */
	public abstract Result execute(String query, Map<String, Object> parameters) throws DatabaseException;

	/**
	 * Execute a database query with void return.
	 * @param query the database query.
	 * @throws DatabaseException if database operation fails
	 */
	public abstract void execute(DbVoidRunnable query) throws DatabaseException;
	
	/**
	 * Create a new node in the database.
	 * @return the corresponding node in database.
	 * @throws DatabaseException if database operation fails
	 */
	public abstract Node createNode() throws DatabaseException;
	
	/**
	 * Retrieves a database node using a specific data.
	 * @param label the label to find node.
	 * @param name the name property to find the node
	 * @param value the value of the name property
	 * @return the corresponding node
	 * @throws DatabaseException if database operation fails
	 */
	public abstract  Node findNode(String label, String name, Object value) throws DatabaseException;
	
	/**
	 * Retrieves database nodes using a specific data.
	 * @param label the label to find nodes.
	 * @param name the name property to find the nodes
	 * @param value the value of the name property
	 * @return the corresponding nodes
	 * @throws DatabaseException if database operation fails
	 */
	public abstract  List<Node> findNodes(String label, String name, Object value) throws DatabaseException;

	/**
	 * Retrieves database nodes using a specific data.
	 * @param label the label to find node.
	 * @return the corresponding nodes
	 * @throws DatabaseException if database operation fails
	 */
	public abstract  List<Node> findNodes(String label) throws DatabaseException;
	
}
