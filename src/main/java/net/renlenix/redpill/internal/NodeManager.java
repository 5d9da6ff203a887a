package net.renlenix.redpill.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.content.PropertyContainer;
import net.renlenix.redpill.content.Result;
import net.renlenix.redpill.exceptions.DatabaseException;

/**
 * Provides an utility that manages the connection and interaction with the database.
 * Inherits {@link GraphManager}, and adds node-specific and uuid-specific methods.
 */
public class NodeManager extends GraphManager
{
   
	/** The Constant that defines the uuid property used in database. */
	public static final String PROP_UUID = "uuid";

	/** The "python-like" variable that defines the property used in database to store the java class. */
	public static final String PROP_CLASS = "__class";

	/**
    * Instantiates a new node manager with an {@link EmbeddedServer}.
    *
    * @param path the path to the database
    * @throws DatabaseException the database exception
    */
   protected NodeManager(String path) throws DatabaseException
   {
      super(path);
      // Every construction runs both index statements. The label and property names match those
      // used by convertToUUID and getNodeByUUID, so uuid lookups use the index.
      getServer().execute("CREATE INDEX ON :uuid(uuid);");
      getServer().execute("CREATE INDEX ON :__class(__class);");
   }
   
   /**
    * Instantiates a new node manager with a {@link DistantServer}.
    *
    * @param url the connection URL. Must be something like "bolt://localhost:7687"
    * @param user the database user, or {@code null} if no authentication is needed.
    * @param password the password, or {@code null} if no authentication is needed
    * @throws DatabaseException the database exception
    */
   public NodeManager(String url, String user, String password) throws DatabaseException
   {
      super(url, user, password);
      getServer().execute("CREATE INDEX ON :uuid(uuid);");
      getServer().execute("CREATE INDEX ON :__class(__class);");
   }
   
   /**
    * The node gets no uuid; use createUUIDNode when getNodeByUUID must find it.
    */
   public Node createNode() throws DatabaseException 
   {
   	return getServer().createNode();
   }

   /**
    * Returns a list of {@link Node} corresponding with the current Label (class name).
    *
    * @param label the label (class name) of the searched nodes
    * @return a list of {@link Node}
    * @throws DatabaseException the database exception
    */
   public List<Node> getLabeledNodes(String label) throws DatabaseException
   {
      return execute(() -> {
         return (getServer().findNodes(label));
      });
   } 

   /**
    * Adds the specified label to the concerned node.
    *
    * @param node the node
    * @param label the label
    * @throws DatabaseException the database exception
    */
   public void addLabel(Node node, String label) throws DatabaseException
   {
      execute(() -> {
         node.addLabel(label);
      });
   }

   /**
    * Removes the specified label from the concerned {@link Node}.
    *
    * @param node the node
    * @param label the label
    * @throws DatabaseException the database exception
    */
   public void removeLabel(Node node, String label) throws DatabaseException
   {
      // Returning null makes this the DbRunnable overload; the result is discarded.
      execute(() -> {
         node.removeLabel(label);
         return null;
      });
   }

   /**
    * Checks if a node has a label (class name)
    *
    * @param node the node
    * @param label the label
    * @return true, if the node has the specified label
    * @throws DatabaseException the database exception
    */
   public boolean hasLabel(Node node, String label) throws DatabaseException
   {
      return execute(() -> {
         return (node.hasLabel(label));
      });
   }
   
   /**
    * Returns the UUID of a node.
    *
    * @param node the concerned {@link Node}
    * @return the UUID
    * @throws DatabaseException the database exception, or if this node has no UUID
    */
   public String getNodeUUID(Node node) throws DatabaseException
   {
      boolean flag = execute(() -> {
         return (node.hasProperty(PROP_UUID));
      });
      // A missing uuid surfaces as a DatabaseException wrapping a ClassCastException, not as a
      // null.
      if (!flag)
         throw new DatabaseException(new ClassCastException());
      return execute(() -> {
         return (node.getProperty(PROP_UUID));
      });
   }

   /**
    * Returns an unique node using an unique property.
    * The property value must be a {@link String} or be castable to a {@link String}.
    *
    * @param label the node label(class name)
    * @param key the property key
    * @param value the property value
    * @return The {@link Node}, or {@code null} of none was found.
    * @throws DatabaseException the database exception
    */
   public Node getNodeByUniqueProperty(String label, String key, Object value) throws DatabaseException
   {
      return execute(() -> {
         return (getServer().findNode(label, key, value));
      });
   }

   /**
    * Returns a list of nodes using an unique property.
    * The property value must be a {@link String} or be castable to a {@link String}.
    *
    * @param label the node label(class name)
    * @param key the property key
    * @param value the property value
    * @return a list of {@link Node}
    * @throws DatabaseException the database exception
    */
   public List<Node> getNodesByUniqueProperty(String label, String key, Object value) throws DatabaseException
   {
      return execute(() -> {
         return (getServer().findNodes(label, key, value));
      });
   }

   /**
    * Standardizes a node (or relationship) by giving it an UUID if it has none.
    *
    * @param node to be standardized
    * @return the node (or relationship)
    * @throws DatabaseException the database exception
    */
   public PropertyContainer convertToUUID(PropertyContainer node) throws DatabaseException
   {
      boolean flag = execute(() -> {
         return (node.hasProperty(PROP_UUID));
      });
      // An existing uuid is never overwritten, so calling this twice leaves the value unchanged.
      if (flag)
      {
         return (node);
      }

      UUID foundUuid;
      do
      {
         // A new uuid is drawn again while a node already carries it. Only nodes with the uuid
         // label are checked, so relationship uuids are not considered.
         foundUuid = UUID.randomUUID();
      } while (getNodeByUUID(foundUuid.toString()) != null);
      // The loop reassigns foundUuid, so the lambda needs this separate variable that is never
      // reassigned.
      UUID uuid = foundUuid;
      execute(() -> {
         // Only nodes get the uuid label, which is what getNodeByUUID searches by; relationships
         // receive only the property.
         if (node instanceof Node)
         {
            ((Node) node).addLabel(PROP_UUID);
         }
         node.setProperty(PROP_UUID, uuid.toString());
      });

      return node;
   }
   
   public Node createUUIDNode() throws DatabaseException
   {
   	Node node = createNode();
   	// convertToUUID returns the same object, so its result is not needed here.
   	convertToUUID(node);
   	return node;
   }

   /**
    * Gets a node by the uuid.
    *
    * @param uuid the uuid to search for
    * @return the searched {@link node}, or {@code null} if not found
    * @throws DatabaseException the database exception
    */
   public Node getNodeByUUID(String uuid) throws DatabaseException
   {
      // Label and key are both "uuid", matching the index created in the constructors.
      return getNodeByUniqueProperty(PROP_UUID, PROP_UUID, uuid);
   }

   /**
    * Returns the PropertyContainer property value of a node or relationship provided we know
    * its uuid.
    *
    * @param uuid the concerned uuid
    * @param key the property key
    * @return the property value or {@code null} if not found
    * @throws DatabaseException the database exception
    */
   public Object getPropertyByUuid(String uuid, String key) throws DatabaseException
   {
      return execute(() -> {
         StringBuilder builder = new StringBuilder();
         builder.append("Match (n) WHERE n.uuid = $uuid RETURN n.`");
         // Doubling backticks keeps the key a single quoted identifier; for example a`b becomes
         // `a``b`. The uuid goes in as a parameter instead.
         builder.append(key.replace("`", "``"));
         builder.append("` AS res");

         Map<String, Object> parameters = new HashMap<String, Object>();
         parameters.put("uuid", uuid);
         Result result = execute(builder.toString(), parameters);
         List<Object> objects = result.columnAsObject("res");
         // If several nodes share the uuid, the first row wins. No match and a null property both
         // give null.
         if (!objects.isEmpty())
         {
            return objects.get(0);
         }
         return null;
      });
   }
   
   /**
    * Returns the properties of a node.
    * @param node the concerned Node.
    * 
    * @return a {@link Map} of all properties.
    * @throws DatabaseException the database exception
    */
   public Map<String, Object> getProperties(PropertyContainer node) throws DatabaseException
   {
      return execute(() -> {
         // This is a fresh map; editing it does not write back to the node.
         Map<String, Object> properties = new HashMap<String, Object>();
         node.getPropertyKeys().forEach( key -> {
            try
            {
               // A key whose read fails is printed and skipped, so the map may miss some
               // properties without any error reaching the caller.
               properties.put(key, node.getProperty(key));
            }
            catch (DatabaseException e)
            {
               e.printStackTrace();
            }
         });
         return properties;
      });
   }


   /**
    * Gets the property string.
    *
    * @param node the concerned node or relationship
    * @param key the property key 
    * @return the property value or {@code null} if not found
    * @throws DatabaseException the database exception
    */
   public String getProperty(PropertyContainer node, String key) throws DatabaseException
   {
      return execute(() -> {
   	   // Checking hasProperty first turns a missing key into null.
   	   if (node.hasProperty(key))
         {
            return node.getProperty(key);
         }
         return null;
      });
   }    
   
   /**
    * Sets a property value in a node of relationship.
    * The property value must be a {@link String} or be castable to a {@link String}.
    *
    * @param node the concerned node or relationship
    * @param key the property key
    * @param value the property value
    * @throws DatabaseException the database exception
    */
   public void setProperty(PropertyContainer node, String key, Object value) throws DatabaseException
   {
      // A null value deletes the property, so reading it back afterwards gives null.
      if (value == null)
      {
         removeProperty(node, key);
      }
      else
      {
         execute(() -> {
            String valueString = null;
            if (String.class.isAssignableFrom(value.getClass()))
            {
               valueString = (String)value;
            }
            else
            {
               // Every value is stored as a string; for example the Integer 42 is stored as "42"
               // and read back as "42".
               valueString = value.toString();
            }

            node.setProperty(key, valueString);
         });
      }
   }

   /**
    * Sets a property value in a node of relationship.
    * The same as {@link setProperty(PropertyContainer, String, Object)}, but it catches
    * the exception as it was sure to proceed such an operation (used by the API for specific
    * places).
    * The property value must be a {@link String} or be castable to a {@link String}.
    *
    * @param node the concerned node or relationship
    * @param key the property key
    * @param value the property value
    */
   protected void secureSetProperty(PropertyContainer node, String key, Object value)
   {
      try
      {
         // Failures are only printed, so the caller cannot tell whether the property was written.
         setProperty(node, key, value);
      }
      catch (DatabaseException e)
      {
         e.printStackTrace();
      }
   }
   
   /**
    * Removes a property from a node of relationship.
    *
    * @param node the concerned node or relationship
    * @param key the property key
    * @throws DatabaseException the database exception
    */
   public void removeProperty(PropertyContainer node, String key) throws DatabaseException
   {
      execute(() -> {
         node.removeProperty(key);
         return null;
      });
   }    
}
