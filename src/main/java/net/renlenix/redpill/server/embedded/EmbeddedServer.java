/*
 * Opens an embedded Neo4j graph database behind the AbstractServer interface. The store can be a
 * plain directory, or a zip archive whose path ends in a registered suffix. For an archive, the
 * constructor unpacks it into a temporary directory, or creates an empty one if the archive does
 * not exist yet. Close then shuts the database down, zips the temporary directory back to the
 * original path and deletes it. Every query method runs through getInTransaction, whose nesting
 * counter lets only the outermost call open a transaction and mark it successful.
 */
package net.renlenix.redpill.server.embedded;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.content.Relationship;
import net.renlenix.redpill.content.Result;
import net.renlenix.redpill.exceptions.DatabaseException;
import net.renlenix.redpill.query.DbRunnable;
import net.renlenix.redpill.query.DbVoidRunnable;
import net.renlenix.redpill.server.AbstractServer;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.factory.GraphDatabaseFactory;

public class EmbeddedServer extends AbstractServer
{
   /**
    * Static and shared by every instance; a path's suffix is taken from its last "." and looked up
    * here, with ".zip" registered by default.
    */
   private static List<String> suffixes = new LinkedList<>();

 static 
   {
      suffixes.add(".zip");
    }

   private GraphDatabaseService graphDb;
   /**
    * Depth of nested getInTransaction calls on this instance; 0 means no transaction is open.
    */
   private int transactionLevel = 0;
   /**
    * Set only when the store is an archive; close uses it to decide whether to zip back and clean
    * up.
    */
   private String tempPath = null;
   private String storePath = null;
   /**
    * Marks that close has finished, so later calls, including the shutdown hook, do nothing.
    */
   private boolean closed = false;
   /**
    * Records that graphDb.shutdown already ran, so a close retried after a failed zip skips the
    * availability check.
    */
   private boolean shutDown = false;
   
   public EmbeddedServer(String path) throws DatabaseException
   {
      super();
      if (path == null)
      {
         throw new DatabaseException(path);
      }
      storePath = path;
      File file = new File(path);
      String suffix = null;
      // For "data/db.zip" the suffix is ".zip"; for "a.b/db" it is ".b/db", which matches no
      // suffix, so that path is opened as a plain directory.
      int lastPoint = path.lastIndexOf(".");
      if (lastPoint >= 0)
      {
         suffix = path.substring(lastPoint);
      }
      
      if ((suffix != null) && (suffixes.contains(suffix)))
      {
         try
         {
            // A missing archive gets an empty temporary store, and close later writes a new
            // archive at path.
            if (file.exists())
            {
               tempPath = unzipDatabase(path);
            }
            else
            {
               tempPath = Files.createTempDirectory("neo4jDb").toString();
            }
            graphDb  = new GraphDatabaseFactory()
                  .newEmbeddedDatabase(new File(tempPath));
         }
         catch (Exception e)
         {
            // Any failure here, including an IOException from unzipping, is wrapped in a
            // DatabaseException.
            throw new DatabaseException(e);
         }
      }
      else
      {
         graphDb  = new GraphDatabaseFactory()
               .newEmbeddedDatabase(file);
      }

      // The hook closes the database at JVM exit and ignores the DatabaseException that close may
      // throw; if the caller already closed, the closed flag makes this call a no-op.
      Runtime.getRuntime().addShutdownHook(new Thread()
      {
        @Override
        public void run()
        {
          try
          {
            close();
          }
          catch (DatabaseException e)
          {
          }
        }
      });
    }

   /**
    * Adds a compressed File suffix.
    *
    * @param suffix the suffix with or without the heading point that identifies a database file as a compressed file
    */
   public static void addCompressedSuffix(String suffix)
   {
      String suf = suffix;
      // "tar" becomes ".tar"; a null suffix throws NullPointerException here, and adding the same
      // suffix twice just stores a duplicate.
      if (! suf.startsWith("."))
      {
         suf = "." + suf;
      }
      suffixes.add(suf);
   }
   
   @Override
   public void close() throws DatabaseException
   {
      if (closed)
      {
         return;
      }
      System.out.println("closing it");
      // Waits up to 100 ms for the database to be available before shutting it down, unless a
      // failed close already shut it down.
      if (! shutDown && ! graphDb.isAvailable(100))
      {
         throw new DatabaseException("Unable to shut down database");
      }
      // The database is shut down before zipping, so its files are no longer being written while
      // they are copied.
      graphDb.shutdown();
      shutDown = true;
      if (tempPath != null)
      {
         System.out.println("zipping it");
         zipDatabase(tempPath, storePath);

         System.out.println("deleting it");
         deleteDir(new File(tempPath));
      }
      // Set only after zipping and deleting succeed; if zipDatabase throws, a later close runs
      // again.
      closed = true;
   }
   
   @Override
   public List<Relationship> getAllRelationships() throws DatabaseException
   {
      // Relationships are iterated and wrapped while the transaction is still open; the returned
      // list holds wrappers, not a live iterator.
      return getInTransaction(() ->
      {
         List<Relationship> ret = new LinkedList<>();
         for (Iterator<org.neo4j.graphdb.Relationship> iterator = graphDb.getAllRelationships().iterator(); iterator.hasNext();)
         {
            org.neo4j.graphdb.Relationship relation = iterator.next();
            ret.add(new EmbeddedRelationship(relation));
         }
         return ret;
      });
   }
   
   @Override
   public List<Node> getAllNodes() throws DatabaseException
   {
      return getInTransaction(() ->
      {
         List<Node> ret = new LinkedList<>();
         for (Iterator<org.neo4j.graphdb.Node> iterator = graphDb.getAllNodes().iterator(); iterator.hasNext();)
         {
            org.neo4j.graphdb.Node node = iterator.next();
            ret.add(new EmbeddedNode(node));
         }
         return ret;
      });
   }
   
   @Override
   public void execute(DbVoidRunnable query) throws DatabaseException
   {
      // Both runnable overloads just delegate to the matching getInTransaction, so they join any
      // transaction already open.
      getInTransaction(query);
   }

   @Override
   public <T> T execute(DbRunnable query) throws DatabaseException
   {
      return getInTransaction(query);
   }

   @Override
   public Result execute(String query) throws DatabaseException
   {
      return getInTransaction(() ->
      {
         System.out.println("executing query : " + query);
         try
         {
            // A failure is printed and rethrown as DatabaseException, which
            // internalGetInTransaction wraps again in a second DatabaseException.
            org.neo4j.graphdb.Result res = graphDb.execute(query);
            return new EmbeddedResult(res);
         }
         catch (Exception e)
         {
            e.printStackTrace();
            throw new DatabaseException(e);
         }
      });
   }

   @Override
   public Result execute(String query, Map<String, Object> map) throws DatabaseException
   {
      return getInTransaction(() ->
      {
         // Parameters in map are passed straight to Neo4j; unlike the single-argument form,
         // failures are not printed here.
         org.neo4j.graphdb.Result res = graphDb.execute(query, map);
         return new EmbeddedResult(res);
      });
   }

   @Override
   public Node createNode() throws DatabaseException
   {
      return getInTransaction(() -> new EmbeddedNode(graphDb.createNode())); 
   }
   
   //--------------------------------------------------------------------------
   //-- Transactions
   //--------------------------------------------------------------------------

   public final <T> T getInTransaction(DbRunnable runnable) throws DatabaseException
   {
      Object ret = null;
      // Trace: level 0 becomes 1 and a transaction opens; internalGetInTransaction raises it to 2
      // and runs the runnable directly; a nested call from inside sees 3. Each finally step
      // restores the previous level, ending at 0.
      transactionLevel++;
      try
      {
         if (transactionLevel == 1)
         {
            try (Transaction tx = graphDb.beginTx())
            {
               ret = internalGetInTransaction(runnable);
               // A runnable may return a DatabaseException instead of throwing; then success is
               // not marked, so closing the transaction rolls it back, and the exception object is
               // still returned.
               if (ret instanceof DatabaseException)
               {
                  // a returned exception leaves the transaction uncommitted
               }
               else
               {
                  // Only marks the transaction successful; the commit happens when
                  // try-with-resources closes it. A thrown exception skips this line, so the work
                  // is rolled back.
                  tx.success();
               }
            }
         }
         else
         {
            ret = internalGetInTransaction(runnable);
         }
      }
      finally
      {
         transactionLevel--;
      }
      // Unchecked cast; a caller expecting the wrong type gets a ClassCastException at its own
      // call site.
      return (T) ret;
   }

   public final void getInTransaction(DbVoidRunnable runnable) throws DatabaseException
   {
      // Same counter as the generic form, but exceptions from the runnable propagate unwrapped,
      // and the transaction is then closed without success.
      transactionLevel++;
      try
      {
         if (transactionLevel == 1)
         {
            try (Transaction tx = graphDb.beginTx())
            {
               runnable.run();
               tx.success();
            }
         }
         else
         {
            runnable.run();
         }
      }
      finally
      {
         transactionLevel--;
      }
   }
   
   private Object internalGetInTransaction(DbRunnable runnable) throws DatabaseException
   {
      Object ret = null;
      // Every exception, including a DatabaseException, is caught and wrapped in a new
      // DatabaseException, and the level is restored either way.
      transactionLevel++;
      try
      {
         if (transactionLevel == 1)
         {
            try (Transaction tx = graphDb.beginTx())
            {
               ret = runnable.run();
               tx.success();
            }
         }
         else
         {
            ret = runnable.run();
         }
      }
      catch (Exception e)
      {
         throw new DatabaseException(e);
      }
      finally
      {
         transactionLevel--;
      }
      
      return ret;
   }
   
   //--------------------------------------------------------------------------
   //-- Node management
   //--------------------------------------------------------------------------

   @Override
   public List<Node> findNodes(String label) throws DatabaseException
   {
      return getInTransaction(() ->
      {
         List<Node> ret = new LinkedList<>();
         // The label string is turned into a Neo4j Label, and the iterator is drained while the
         // transaction is open.
         ResourceIterator<org.neo4j.graphdb.Node> iterator = graphDb.findNodes(Label.label(label));
         while (iterator.hasNext())
         {
            ret.add(new EmbeddedNode(iterator.next()));   
         }
         return ret;
      });
   }
   
   @Override
   public Node findNode(String label, String key, Object value) throws DatabaseException
   {
      return getInTransaction(() ->
      {
         org.neo4j.graphdb.Node node = graphDb.findNode(Label.label(label), key, value);
         // Neo4j returns null when no node matches, which is passed on as null rather than
         // wrapped.
         return (node == null) ? null : new EmbeddedNode(node);
      });
   }
   
   @Override
   public List<Node> findNodes(String label, String key, Object value) throws DatabaseException
   {
      return getInTransaction(() ->
      {
         List<Node> nodes = new LinkedList<>();
         ResourceIterator<org.neo4j.graphdb.Node>  iterator = graphDb.findNodes(Label.label(label), key, value);
         while (iterator.hasNext())
         {
            nodes.add(new EmbeddedNode(iterator.next()));
         }
         return nodes;
      });
   }

   //--------------------------------------------------------------------------
   //-- FileUtils
   //--------------------------------------------------------------------------

   private static void zipDatabase(String tempPath, String databaseFile) throws DatabaseException
   {
      try
      {
         // Opening the output stream truncates any existing archive at databaseFile before the
         // directory is walked.
         try (FileOutputStream fos = new FileOutputStream(databaseFile); ZipOutputStream zipOut = new ZipOutputStream(fos))
         {
            // The root is given an empty path, so top-level files get bare entry names with no
            // leading directory.
            zipFile(new File(tempPath), "", zipOut);
         }
      }
      catch (IOException e)
      {
         e.printStackTrace();
         throw new DatabaseException(e);
      }
   }
   
   private static void zipFile(File fileToZip, String path, ZipOutputStream zipOut) throws IOException
   {
      // Hidden files and hidden directories, with everything under them, are left out of the
      // archive.
      if (fileToZip.isHidden())
      {
         return;
      }
      if (fileToZip.isDirectory())
      {
         File[] children = fileToZip.listFiles();
         // An empty directory still gets an entry, named with a trailing "/", so it is recreated as
         // a directory on unzip.
         if (children.length == 0)
         {
            // If the temporary directory itself is empty, path is "" and the only entry is "/".
            zipOut.putNextEntry(new ZipEntry(path + "/"));
         }
         for (File childFile : children)
         {
            // Example: child "neostore" of the root becomes "neostore", and "index" inside
            // "schema" becomes "schema/index".
            if (path.isEmpty())
            {
               zipFile(childFile, childFile.getName(), zipOut);
            }
            else
            {
               zipFile(childFile, path + "/" + childFile.getName(), zipOut);
            }
         }
         return;
      }
      try (BufferedInputStream fis = new BufferedInputStream(new FileInputStream(fileToZip)))
      {
         ZipEntry zipEntry = new ZipEntry(path);
         zipOut.putNextEntry(zipEntry);
         byte[] bytes = new byte[1024];
         int length;
         // read returns -1 at end of stream; a read of 0 bytes writes nothing and the loop
         // continues.
         while ((length = fis.read(bytes)) >= 0)
         {
            zipOut.write(bytes, 0, length);
         }
         zipOut.closeEntry();
      }
   }

   private static void deleteDir(File file)
   {
      // listFiles returns null for a plain file, which ends the recursion; children are removed
      // before their directory.
      File[] contents = file.listFiles();
      if (contents != null)
      {
         for (File f : contents)
         {
            deleteDir(f);
         }
      }
      // The result of delete is ignored, so anything that cannot be removed stays behind without
      // an error.
      file.delete();
   }
   
   public static final String unzipDatabase(String zip) throws IOException
   {
      System.out.println("unzip it");
      String tempPath = Files.createTempDirectory("neo4jDb").toString();
      // The trailing separator stops a sibling such as "/tmp/neo4jDb12x" from passing the prefix
      // check for "/tmp/neo4jDb12".
      String rootPath = new File(tempPath).getCanonicalPath() + File.separator;

      ZipFile archive = new ZipFile(new File(zip));
      Enumeration<? extends ZipEntry> e = archive.entries();
      while (e.hasMoreElements())
      {
          ZipEntry entry = e.nextElement();
          // An entry named "schema/index" resolves to that path under the temporary directory; a
          // name with ".." is resolved by getCanonicalPath before the check.
          File file = new File(tempPath, entry.getName());
          // refuse entries that would land outside the temporary directory
          if (! file.getCanonicalPath().startsWith(rootPath))
          {
             archive.close();
             throw new IOException("Invalid zip entry : " + entry.getName());
          }
          if (entry.isDirectory())
          {
             file.mkdirs();
          }
          else
          {
             // Parents are created because an archive may list files without separate directory
             // entries.
             if (! file.getParentFile().exists())
             {
                file.getParentFile().mkdirs();
             }
     
             InputStream in = archive.getInputStream(entry);
             BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
     
             byte[] buffer = new byte[8192];
             int read;
     
             while (-1 != (read = in.read(buffer)))
             {
                out.write(buffer, 0, read);
             }
     
             in.close();
             out.close();
          }
      }
      archive.close();
      // The temporary directory becomes the store directory opened by the constructor and is
      // zipped back by close.
      return tempPath;
  }

}
