package net.renlenix.redpill.internal;

import java.util.Map;

import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.content.Relationship;
import net.renlenix.redpill.content.Result;
import net.renlenix.redpill.exceptions.DatabaseException;
import net.renlenix.redpill.query.DbRunnable;
import net.renlenix.redpill.query.DbVoidRunnable;
import net.renlenix.redpill.server.AbstractServer;
import net.renlenix.redpill.server.distant.DistantServer;
import net.renlenix.redpill.server.embedded.EmbeddedServer;

/**
 * Provides an utility that manages the interaction with the server.
 */
public class GraphManager
{
   /** THe server. */
   private AbstractServer server;
   
   /**
    * Instantiates a new graph manager on an {@link EmbeddedServer}.
    *
    * @param path the path to the database
    * @throws DatabaseException the database exception
    */
   protected GraphManager(String path) throws DatabaseException
   {
      // Only subclasses can build an embedded manager, since this constructor is protected;
      // outside code reaches the database through the URL constructor.
      server = new EmbeddedServer(path);
   }
   
   /**
    * Instantiates a new graph manager on a {@link DistantServer}.
    *
    * @param url the connection URL. Must be something like "bolt://localhost:7687"
    * @param user the database user, or {@code null} if no authentication is needed.
    * @param password the password, or {@code null} if no authentication is needed
    * @throws DatabaseException the database exception
    */
   public GraphManager(String url, String user, String password) throws DatabaseException
   {
      server = new DistantServer(url, user, password);
   }

   /**
    * Returns the server this manager is working on.
    *
    * @return the connected {@link AbstractServer}
    */
   public AbstractServer getServer()
   {
      return server;
   }

   /**
    * Closes the datase connection.
    *
    * @throws DatabaseException the database exception
    */
   public void close() throws DatabaseException 
   {
      server.close();
   }
   
   /**
    * Clears the whole database : all nodes and relationships are deleted.
    *
    * @throws DatabaseException the database exception
    */
   public void clearDatabase() throws DatabaseException
   {
      execute(() -> {
         // Relationships are deleted first because the graph database refuses to delete a node that
         // still has relationships. Swapping the two loops would fail on the first connected node.
         for (Relationship relation : server.getAllRelationships())
         {
            relation.delete();
         }
         for (Node node : server.getAllNodes())
         {
            node.delete();
         }
      });
   }

   /**
    * Executes a query string in the database context.
    * Native query, convenient for system queries, such as modifying indexes.
    * To modify values within the database is far better to use either
    * dedicated methods or {@link #execute(String, Map)} that allows
    * to manage modifications without risking an injection.
    *
    * @param query the query
    * @return the result of the request
    * @throws DatabaseException the database exception
    */
   public Result execute(String query) throws DatabaseException 
   {
      // The string is passed unchanged, with no parameter binding, so any value put into it must
      // already be quoted by the caller.
      return server.execute(query);
   }
   
   /**
    * Executes a lambda expression in the database context.
    *
    * @param <T> the return type
    * @param query the {@link DbRunnable} to run on the database
    * @return the result of the request
    * @throws DatabaseException the database exception
    */
   public <T> T execute(DbRunnable query) throws DatabaseException 
   {
      // T comes from the assignment at the call site. Nothing here checks it against what the
      // runnable actually returns.
      return server.execute(query);
   }
   
   /**
    * Executes a lambda expression in the database context.
    *
    * @param query the {@link DbVoidRunnable} to run on the database
    * @throws DatabaseException the database exception
    */
   public void execute(DbVoidRunnable query) throws DatabaseException 
   {
      // A lambda that returns nothing resolves to this overload; one that returns a value resolves
      // to the DbRunnable one.
      server.execute(query);
   }

   /**
    * Executes a cypher statement in the database context.
    *
    * @param statement the statement
    * @param values the parameters to inject (to prevent query injection)
    * @return the result
    * @throws DatabaseException the database exception
    */
   public Result execute(String statement, Map<String, Object> values) throws DatabaseException 
   {
      // Values travel as parameters, so they are never parsed as part of the statement text.
      return server.execute(statement, values);
   }
}
