package net.renlenix.redpill.server.distant;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.content.Relationship;
import net.renlenix.redpill.content.Result;
import net.renlenix.redpill.exceptions.DatabaseException;
import net.renlenix.redpill.query.DbRunnable;
import net.renlenix.redpill.query.DbVoidRunnable;
import net.renlenix.redpill.server.AbstractServer;

import org.neo4j.driver.v1.AccessMode;
import org.neo4j.driver.v1.AuthTokens;
import org.neo4j.driver.v1.Driver;
import org.neo4j.driver.v1.GraphDatabase;
import org.neo4j.driver.v1.Session;
import org.neo4j.driver.v1.StatementResult;
import org.neo4j.driver.v1.Transaction;

/**
 * The Class DistantServer.
 */
public class DistantServer extends AbstractServer
{
	/** The driver. */
	private Driver driver;
	
	/** The session. */
	private Session session;
	
	/** The transaction level. */
	private int transactionLevel;
	
	/** The transaction. */
	private Transaction transaction;
	
	/**
	 * Instantiates a new distant server.
	 *
	 * @param url the url
	 * @param user the user
	 * @param password the password
	 * @throws DatabaseException the database exception
	 */
	public DistantServer(String url, String user, String password) throws DatabaseException
	{
		// A null url is rejected before any driver or session is created.
		if(url == null)
		{
			throw new DatabaseException(url);
		}
		// A null user connects without authentication.
		driver = GraphDatabase.driver(url, user == null ? AuthTokens.none() : AuthTokens.basic(user, password));
		// One WRITE-mode session is opened here and shared by every call on this server; all
		// transactions begin on it.
		session = driver.session(AccessMode.WRITE);
				
		// Closes the driver at JVM exit too, so it is released even when close() is never called.
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			@Override
			public void run()
			{
				driver.close();
			}
		});
	}

	/**
	 * Close.
	 *
	 * @throws DatabaseException the database exception
	 */
	@Override
	public void close() throws DatabaseException
	{
		driver.close();
	}

	@Override
	public List<Relationship> getAllRelationships() throws DatabaseException
	{
        // The directed pattern matches each relationship once; an undirected one would return each
        // twice.
        String req = "Match ()-[r]->() RETURN r";
		return execute(req).columnAsRelationship("r");
	}

	@Override
	public List<Node> getAllNodes() throws DatabaseException
	{
        String req = "Match (n) RETURN n";
		return execute(req).columnAsNode("n");
	}

	/**
	 * Execute.
	 *
	 * @param query the query
	 * @throws DatabaseException the database exception
	 */
	@Override
	public <T> T execute(DbRunnable query) throws DatabaseException
	{
		
		// The caller chooses T and the cast is unchecked, so a type mismatch surfaces as
		// ClassCastException where the caller uses the value.
		@SuppressWarnings("unchecked")
		T ret = (T) internalGetInTransaction(query);
		return ret;
	}

	/**
	 * Execute.
	 *
	 * @param query the query
	 * @throws DatabaseException the database exception
	 */
	@Override
	public void execute(DbVoidRunnable query) throws DatabaseException
	{
		internalGetInTransaction(query);
	}

	/**
	 * Execute.
	 *
	 * @param query the query
	 * @return the result
	 * @throws DatabaseException the database exception
	 */
	@Override
	public Result execute(String query) throws DatabaseException
	{
		// The lambda reads the transaction field, which internalGetInTransaction sets before
		// running it; nested calls reuse the outer transaction.
		return (Result) internalGetInTransaction(() -> {
			StatementResult res = transaction.run(query);
			return new DistantResult(this, res);
		});
	}

	/**
	 * Execute.
	 *
	 * @param query the query
	 * @param map the map
	 * @return the result
	 * @throws DatabaseException the database exception
	 */
	@Override
	public Result execute(String query, Map<String, Object> map) throws DatabaseException
	{
		return (Result) internalGetInTransaction(() -> {
			StatementResult res = transaction.run(query, map);
			return new DistantResult(this, res);
		});
	}

	/**
	 * Creates the node.
	 *
	 * @return the node
	 * @throws DatabaseException the database exception
	 */
	@Override
	public Node createNode() throws DatabaseException
	{
		String cmd = "CREATE (n)\n" + 
					 " RETURN n";

		Result res = execute(cmd);
		// CREATE returns exactly one row, so the first record holds the new node.
		return res.next().getAsNode("n");
	}

	/**
	 * Find node.
	 *
	 * @param label the label
	 * @param key the key
	 * @param value the value
	 * @return the node
	 * @throws DatabaseException the database exception
	 */
	@Override
	public Node findNode(String label, String key, Object value) throws DatabaseException
	{
		// the value is matched as a string, passed as a query parameter
		String cmd = "MATCH (n:" + label + " {" + key + ": $value}) RETURN n";
		// Label and key are spliced into the query text, so they must be valid identifiers; only
		// the value goes as a parameter. String.valueOf turns 42 into "42" and null into "null".
		Map<String, Object> params = Collections.singletonMap("value", String.valueOf(value));
		Result res = execute(cmd, params);
		List<Node> nodes = res.columnAsNode("n");
		// No match gives null; with several matches only the first returned is kept.
		if(nodes.isEmpty())
		{
			return null;
		}	
		return nodes.get(0);
	}

	/**
	 * Find nodes.
	 *
	 * @param label the label
	 * @param key the key
	 * @param value the value
	 * @return the list
	 * @throws DatabaseException the database exception
	 */
	@Override
	public List<Node> findNodes(String label, String key, Object value) throws DatabaseException
	{
		// the value is matched as a string, passed as a query parameter
		String cmd = "MATCH (n:" + label + " {" + key + ": $value}) RETURN n";
		Map<String, Object> params = Collections.singletonMap("value", String.valueOf(value));
		return execute(cmd, params).columnAsNode("n");	
	}

	/**
	 * Find nodes.
	 *
	 * @param label the label
	 * @return the list
	 * @throws DatabaseException the database exception
	 */
	@Override
	public List<Node> findNodes(String label) throws DatabaseException
	{
		// The label is spliced into the query text and must be a valid label name.
		String cmd = "MATCH (n:" + label + ") RETURN n";
		return execute(cmd).columnAsNode("n");	
	}

	/**
	 * Internal run in transaction.
	 *
	 * @param runnable the runnable
	 * @throws DatabaseException the database exception
	 */
	private Object internalGetInTransaction(DbRunnable runnable) throws DatabaseException
	{
		Object ret = null;
		Exception failure = null;
		// transactionLevel counts nesting: only the outermost call (level 1) opens a real
		// transaction, and inner calls run inside it.
		transactionLevel++;
		try
		{
			if(transactionLevel == 1)
			{
				try (Transaction tx = session.beginTransaction()) 
				{
					transaction = tx;
					ret = runnable.run();
					// Marks the transaction to commit on close; closing without success() rolls it
					// back.
					tx.success();
					transaction = null;
				}
			}
			else
			{
				ret = runnable.run();
			}
		}
		catch(Exception e)
		{
			// Any exception is kept and rethrown below; only what the runnable returns reaches the
			// caller as the result.
			failure = e;
		}
		
		// Decremented after the catch, so the level drops back even when the runnable failed.
		transactionLevel--;
		if(failure != null)
		{
			failure.printStackTrace();
			throw new DatabaseException(failure);
		}
		
		return ret;
	}
	
	/**
	 * Internal run in transaction.
	 *
	 * @param runnable the runnable
	 * @throws DatabaseException the database exception
	 */
	private void internalGetInTransaction(DbVoidRunnable runnable) throws DatabaseException
	{
		// As in the returning variant, every failure here is thrown as DatabaseException; the
		// finally block restores the nesting level.
		transactionLevel++;
		try
		{
			if(transactionLevel == 1)
			{
				try 
				{
					try (Transaction tx = session.beginTransaction())
					{
						transaction = tx;
						runnable.run();
						tx.success();
						transaction = null;
					}
				}
				catch(Exception e)
				{
					// At level 1 this DatabaseException is caught by the outer catch and wrapped a
					// second time.
					throw new DatabaseException(e);
				}
			}
			else
			{
				runnable.run();
			}
		}
		catch(Exception e)
		{
			throw new DatabaseException(e);
		}
		finally
		{
			transactionLevel--;
		}
	}
}
