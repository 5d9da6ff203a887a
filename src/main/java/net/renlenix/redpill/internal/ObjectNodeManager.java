package net.renlenix.redpill.internal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;

import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.content.PropertyContainer;
import net.renlenix.redpill.content.Record;
import net.renlenix.redpill.content.Relationship;
import net.renlenix.redpill.content.Result;
import net.renlenix.redpill.exceptions.DatabaseException;

/**
 * The Class ObjectNodeManager.
 */
public class ObjectNodeManager extends NodeContainerManager
{

   /** The constructors map. */
   private static Map<String, Constructor<?>> constructorsMap = new HashMap<>();
   
   /** The map of defined objects (to avoid multiple instantiations). */
   private Map<Long, Object> objectsMap = new HashMap<>();
   
   /** The flag to use the objectsMap. */
   boolean useObjectsMap = false;
   
   /**
    * Instantiates a new object node manager.
    *
    * @param path the path to the database
    * @throws DatabaseException the database exception
    */
   protected ObjectNodeManager(String path) throws DatabaseException
   {
      super(path);
   }

   /**
    * Instantiates a new database manager.
    *
    * @param url the base url
    * @param user the base user
    * @param password the base password
    * @throws DatabaseException the database exception
    */
   public ObjectNodeManager(final String url, final String user, final String password) throws DatabaseException
   {
      super(url, user, password);
   }

   /**
    * Gets the objects.
    *
    * @return the objects
    * @throws DatabaseException the database exception
    */
   protected List<Node> getObjects() throws DatabaseException
   {
      return getLabeledNodes("__class");

   }

   /**
    * Allow the manager to store instances in its objects map (to avoid multiple instantiations
    * of the same object).
    */
   public void useObjectsMap()
   {
      // This switch can only be turned on. When it is off, both forgetObject methods do nothing.
      useObjectsMap = true;
   }
   
   /**
    * Tell the manager to forget this Neo4j node.
    *
    * @param node the node to forget
    * @throws DatabaseException the database exception
    */
   public void forgetObject(Node node) throws DatabaseException
   {
   	if (useObjectsMap)
   	{
   		objectsMap.remove(node.getId());
   	}
   }
   
   /**
    * Tell the manager to forget this object.
    *
    * @param object the object
    */
   public void forgetObject(Object object)
   {
   	if (useObjectsMap)
   	{
   		// Every id mapped to an object equal to this one is removed, using equals rather than
   		// identity.
   		if (objectsMap.containsValue(object))
   		{
   			for (Iterator<Long> iterator = objectsMap.keySet().iterator(); iterator.hasNext();)
   			{
   				Long id = iterator.next();
   				if (objectsMap.get(id).equals(object))
   				{
   					iterator.remove();
   				}
   			}
   		}
   	}
   }
   
   /**
    * Gets the instance of an object.
    *
    * @param <T> the object type
    * @param node the node
    * @return the object
    * @throws DatabaseException the database exception
    */
   public <T> T getObject(PropertyContainer node) throws DatabaseException
   {
      return execute(() -> 
      {
         // The class name comes only from the __class property. Going through getInstance(String,
         // ...) here skips the objects map, so each call builds a fresh instance even when the map
         // is in use.
         String className = node.getProperty("__class");
         if (className == null)
         {
            return new DatabaseException(new NullPointerException());
         }
         return getInstance(className, node);
      });
   }

   /**
    * Get the object instance associated to this node. The class name is obtained from the 
    * __class property.
    *
    * @param <T> the class 
    * @param node the node
    * @return the object instance
    * @throws DatabaseException the database exception
    */
   protected <T> T getInstance(Node node) throws DatabaseException
   {
      Object ret = null;
      // Nodes without the __class label yield null rather than an exception. Callers such as
      // getMatchingObjects can therefore get null entries.
      if (node.hasLabel("__class"))
      {
      	// The cache is keyed by node id. With useObjectsMap on, two relationships reaching the
      	// same end node share one instance. Without it, each visit builds a new one.
      	if (useObjectsMap)
      	{
      		ret = objectsMap.get(node.getId());
      	}
      	if (ret == null)
      	{
            String className = node.getProperty("__class");
            ret = getInstance(className, node);
      		if (useObjectsMap)
      		{
      			// The instance goes into the map only after it has been fully filled.
      			objectsMap.put(node.getId(), ret);
      		}
      	}
      }
      return (T)ret;
   }

   /**
    * Gets the instance.
    *
    * @param <T> the object type
    * @param className the class name
    * @param node the node
    * @return the instance
    * @throws DatabaseException the database exception
    */
   private <T> T getInstance(String className, PropertyContainer node) throws DatabaseException
   {
      return execute(() -> 
      {
         T ret = null;
         try
         {
            // Constructors are cached in a static map keyed by class name, so the lookup and
            // setAccessible happen once per class for all managers in the class loader.
            Constructor<?> correctCons = constructorsMap.get(className);
            if (correctCons == null)
            {
               // The class must be visible to the class loader that loaded ObjectNodeManager.
               Class<?> cl = ObjectNodeManager.class.getClassLoader().loadClass(className);
               Constructor<?>[] cons = cl.getDeclaredConstructors();
               for (Constructor<?> con : cons)
               {
                  // A no-argument constructor is looked for. Declared constructors include private
                  // ones, and setAccessible below lets those be invoked.
                  if (con.getParameterCount() == 0)
                  {
                     correctCons = con;
                  }
               }
               // Without one, the class is a wrapper built by NodeContainerManager.
               if (correctCons == null)
               {
                  return getInstance(cl, node);
               }
               correctCons.setAccessible(true);
               constructorsMap.put(className, correctCons);
            }
            ret = (T)correctCons.newInstance();
            // Fill order is plain fields, then JavaFX properties, then relationship-based content.
            // Relationship content is filled only when the container is a Node, because only nodes
            // have outgoing relationships.
            fillObjectProperties(ret, correctCons.getDeclaringClass(), node);
            fillObjectFXProperties(ret, correctCons.getDeclaringClass(), node);
            if (node instanceof Node)
            {
            	fillObjectContent(ret, correctCons.getDeclaringClass(), (Node)node);
            }
            return ret;
         } 
         catch (InstantiationException | IllegalAccessException | SecurityException | IllegalArgumentException
               | InvocationTargetException | ClassNotFoundException e1)
         {
            e1.printStackTrace();
            throw new DatabaseException(e1);
        }         
      });
   }
   

	/**
	 * Fill the object content with the values (nodes) found in Neo4j database.
	 *
	 * @param object the object to fill
	 * @param cl the class to use
	 * @param node the node to look at
	 * @throws DatabaseException the database exception
	 */
	private void fillObjectContent(Object object, Class<?>cl, Node node) throws DatabaseException
	{
		try 
		{
		
			// first register all fields inside a map
			List<Field> fields =  Arrays.asList(cl.getDeclaredFields());
			Map<String, Field> fieldNames = new HashMap<>();
			for (Field field : fields)
			{
				// Static and transient fields are never written from the database, matching the
				// fields saveAsObjectNode skips.
				if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()))
				{
					continue;
				}
				// A field named "node" receives the backing node and a field named "manager"
				// receives this manager. Neither is matched against relationships.
				if (field.getName().equals("node"))
				{
					field.setAccessible(true);
					field.set(object, node);
					continue;
				}
				if (field.getName().equals("manager"))
				{
					field.setAccessible(true);
					field.set(object, this);
					continue;
				}
				fieldNames.put(field.getName(), field);
			}
	
			// then duplicate nodes with relations
			List<Relationship> relations = node.getRelationships(Relationship.Direction.OUTGOING);
			for (Relationship relation : relations)
			{
				Node endNode = relation.getEndNode();
				String key = relation.getType();
				Field field = fieldNames.get(key);
				if (endNode.hasLabel("__class") && field != null)
				{
					// here, content is a node representing an object
					Object instance = getInstance(endNode);
					// A single-valued field is set when the instance fits its type. Otherwise a
					// List field gets the instance appended.
					if (instance != null && field.getType().isAssignableFrom(instance.getClass()))
					{
						field.setAccessible(true);
						field.set(object, instance);
					}
					else if (List.class.isAssignableFrom(field.getType()))
					{
						// The List field must be declared with a concrete class as its type
						// argument, e.g. List<Item>. A raw List or a wildcard makes these casts
						// fail.
						ParameterizedType listType = (ParameterizedType)field.getGenericType();
						Class<?> listElementClass = (Class<?>)listType.getActualTypeArguments()[0];
						if (instance != null && listElementClass.isAssignableFrom(instance.getClass()))
						{
							field.setAccessible(true);
							try {
								// The list must already exist after the no-argument constructor
								// runs, since add is invoked on the current field value.
								Object fieldContent = field.get(object);
								// add is looked up on the field's declared type with an erased
								// Object parameter, which List and its usual implementations
								// declare.
								Method add = field.getType().getDeclaredMethod("add", Object.class);
								add.setAccessible(true);
								add.invoke(fieldContent, instance);
							} catch (NoSuchMethodException | SecurityException | InvocationTargetException e) {
								e.printStackTrace();
								throw new DatabaseException(e);
							}
						}
					}
				}
			}
		} 
		catch (IllegalArgumentException | IllegalAccessException e1)
		{
			e1.printStackTrace();
			throw new DatabaseException(e1);
		}
		// This recurses up the superclass chain so that inherited fields are filled too. It stops
		// after Object.
		if (!Object.class.equals(cl))
		{
			fillObjectContent(object, cl.getSuperclass(), node);
		}
	
	}

	/**
	 * Fill the object properties with the values found in Neo4j database.
	 *
	 * @param object the object to fill
	 * @param cl the class to use
	 * @param node the node to look at
	 * @throws DatabaseException the database exception
	 */
	private void fillObjectProperties(Object object, Class<?>cl, PropertyContainer node) throws DatabaseException
	{
      try 
      {
      	// Every matching property is read as a String and parsed by field type. For example, "42"
      	// becomes 42 for an int or Integer field, and Boolean.parseBoolean gives false for
      	// anything but "true" in any case.
      	List<String> keys = node.getPropertyKeys();
      	Field[] fields = cl.getDeclaredFields();
      	for (Field field : fields) 
      	{
				if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()))
				{
					continue;
				}
				String fieldName = field.getName();
				// Fields without a matching property key keep the value the constructor gave them.
				// Fields of unlisted types are left alone.
				if (keys.contains(fieldName))
				{
					field.setAccessible(true);
					String valueString = node.getProperty(fieldName);
					Class<?> fieldType = field.getType();
					
					if (String.class.isAssignableFrom(fieldType))
					{
						field.set(object, valueString);
					}
					else if (Integer.class.isAssignableFrom(fieldType) || int.class.isAssignableFrom(fieldType))
					{
						field.set(object, Integer.parseInt(valueString));
					}
					else if (Double.class.isAssignableFrom(fieldType) || double.class.isAssignableFrom(fieldType))
					{
						field.set(object, Double.parseDouble(valueString));
					}
					else if (Long.class.isAssignableFrom(fieldType) || long.class.isAssignableFrom(fieldType))
					{
						field.set(object, Long.parseLong(valueString));
					}
					else if (Float.class.isAssignableFrom(fieldType) || float.class.isAssignableFrom(fieldType))
					{
						field.set(object, Float.parseFloat(valueString));
					}
					else if (Boolean.class.isAssignableFrom(fieldType) || boolean.class.isAssignableFrom(fieldType))
					{
						field.set(object, Boolean.parseBoolean(valueString));
					}
					else if (Byte.class.isAssignableFrom(fieldType) || byte.class.isAssignableFrom(fieldType))
					{
						field.set(object, Byte.parseByte(valueString));
					}
				}
      	}
		} 
      catch (DatabaseException | IllegalArgumentException | IllegalAccessException e1)
      {
			e1.printStackTrace();
			throw new DatabaseException(e1);
      }
		if (!Object.class.equals(cl))
		{
			fillObjectProperties(object, cl.getSuperclass(), node);
		}

	}
	
	/**
	 * Fill the object JavaFX properties with the values found in Neo4j database.
	 *
	 * @param object the object to fill
	 * @param cl the class to use
	 * @param node the node to look at
	 * @throws DatabaseException the database exception
	 */
	private void fillObjectFXProperties(Object object, Class<?>cl, PropertyContainer node) throws DatabaseException
	{
      try 
      {
      	// JavaFX property fields must already hold a property instance after construction. Only
      	// its value is replaced.
      	List<String> keys = node.getPropertyKeys();
      	Field[] fields = cl.getDeclaredFields();
      	for (Field field : fields) 
      	{
				if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()))
				{
					continue;
				}
				// Only fields whose type implements javafx Property are handled here. Plain fields
				// were handled by fillObjectProperties.
				if (!Property.class.isAssignableFrom(field.getType()))
				{
					continue;
				}
				String fieldName = field.getName();
				if (keys.contains(fieldName))
				{
					field.setAccessible(true);
					String valueString = node.getProperty(fieldName);
					Class<?> fieldType = field.getType();
					
					if (StringProperty.class.isAssignableFrom(fieldType))
					{
						StringProperty property = (StringProperty)field.get(object);
						property.set(valueString);
						// The listener is added after the initial set, so loading does not write
						// back to the database. Every later change is pushed to the node through
						// secureSetProperty.
						property.addListener((observable, oldValue, newValue) -> 
                	secureSetProperty(node, fieldName, newValue));
					}
					else if (IntegerProperty.class.isAssignableFrom(fieldType) || int.class.isAssignableFrom(fieldType))
					{
						IntegerProperty property = (IntegerProperty)field.get(object);
						property.set(Integer.parseInt(valueString));
						property.addListener((observable, oldValue, newValue) -> 
	                	secureSetProperty(node, fieldName, newValue));
					}
					else if (DoubleProperty.class.isAssignableFrom(fieldType) || double.class.isAssignableFrom(fieldType))
					{
						DoubleProperty property = (DoubleProperty)field.get(object);
						property.set(Double.parseDouble(valueString));
						property.addListener((observable, oldValue, newValue) -> 
                	secureSetProperty(node, fieldName, newValue));
					}
					else if (LongProperty.class.isAssignableFrom(fieldType) || long.class.isAssignableFrom(fieldType))
					{
						LongProperty property = (LongProperty)field.get(object);
						property.set(Long.parseLong(valueString));
						property.addListener((observable, oldValue, newValue) -> 
                	secureSetProperty(node, fieldName, newValue));
					}
					else if (FloatProperty.class.isAssignableFrom(fieldType) || float.class.isAssignableFrom(fieldType))
					{
						FloatProperty property = (FloatProperty)field.get(object);
						property.set(Float.parseFloat(valueString));
						property.addListener((observable, oldValue, newValue) -> 
                	secureSetProperty(node, fieldName, newValue));
					}
					else if (BooleanProperty.class.isAssignableFrom(fieldType) || boolean.class.isAssignableFrom(fieldType))
					{
						BooleanProperty property = (BooleanProperty)field.get(object);
						property.set(Boolean.parseBoolean(valueString));
						property.addListener((observable, oldValue, newValue) -> 
                	secureSetProperty(node, fieldName, newValue));
					}
				}
      	}
		} 
      catch (DatabaseException | IllegalArgumentException | IllegalAccessException e1)
      {
			e1.printStackTrace();
			throw new DatabaseException(e1);
      }
		if (!Object.class.equals(cl))
		{
			fillObjectFXProperties(object, cl.getSuperclass(), node);
		}

	}

	/**
    * Gets all the objects as a list.
    *
    * @return the objects
    * @throws DatabaseException the database exception
    */
   public List<Object> getAllObjects() throws DatabaseException
   {
      List<Object> ret = new LinkedList<>();
      List<Node> nodes = getObjects();
      for (Node node : nodes)
      {
         // getObject bypasses the objects map, so every node in the list becomes a new instance.
         ret.add(getObject(node));
      }
      return ret;
   }

   /**
    * Gets all the nodes of a given label as object instances.
    *
    * @param <T> the class
    * @param label the label
    * @return the labeled objects
    * @throws DatabaseException the database exception
    */
   public <T> List<T> getLabeledObjects(String label) throws DatabaseException
   {
      List<T> ret = new LinkedList<>();
      List<Node> nodes = getLabeledNodes(label);
      for (Node node : nodes)
      {
         ret.add(getObject(node));
      }
      return ret;
   }

   /**
    * Gets the nodes of a given class as object instances.
    *
    * @param <T> the class
    * @param classname the className
    * @return the class objects
    * @throws DatabaseException the database exception
    */
   public <T> List<T> getClassObjects(String classname) throws DatabaseException
   {
      // escape the class name so that it stays inside the string literal
      String escapedName = String.valueOf(classname).replace("\\", "\\\\").replace("'", "\\'");
      // Backslashes are escaped before quotes so the added backslashes are not doubled. For
      // example, a'b becomes a\'b inside the single-quoted literal.
      return getMatchingObjects("Match (n) WHERE n.__class = '" + escapedName + "' RETURN n");
   }
   

   /**
    * Gets the object nodes whose class is assignable to the given base class.
    *
    * @param <T> the generic return type
    * @param baseClass the base class
    * @return the base class objects
    * @throws DatabaseException the database exception
    */
   public <T> List<T> getBaseClassObjects(Class<?> baseClass) throws DatabaseException
   {
      List<T> ret = new LinkedList<>();
      List<Node> nodes = getObjects();
      for (Node node : nodes)
      {
         Object object = getObject(node);
         if (baseClass.isAssignableFrom(object.getClass()))
         {
            ret.add((T)object);
         }
      }
      return ret;
   }

   /**
    * Get the objects matching the query.
    *
    * @param <T> the generic return type
    * @param query the query
    * @return the matching objects
    * @throws DatabaseException the database exception
    */
	public <T> List<T> getMatchingObjects(String query) throws DatabaseException
   {
      return getMatchingObjects(query, new HashMap<>());
   }

   /**
    * Get the objects matching the query, whose values are given as parameters.
    *
    * @param <T> the generic return type
    * @param query the query
    * @param parameters the query parameters
    * @return the matching objects
    * @throws DatabaseException the database exception
    */
	public <T> List<T> getMatchingObjects(String query, Map<String, Object> parameters) throws DatabaseException
   {
      // Only the first result column is read, and it must hold nodes. Each node goes through the
      // cached getInstance(Node) path.
      return execute(() -> 
      {
         List<T> ret = new LinkedList<>();
         Result result = execute(query, parameters);
         List<String> keys = result.columns();
         while (result.hasNext())
         {
            Record rec = result.next();
            Node node = rec.getAsNode(keys.get(0));
            ret.add(getInstance(node));
         }
         return ret;
      });

   }

   /**
    * Gets an object instance with UUID property.
    *
    * @param <T> the object class
    * @param uuid the object UUID
    * @return the object instance
    * @throws DatabaseException the database exception
    */
   public <T> T getObjectByUUID(String uuid) throws DatabaseException
   {
      // The node is looked up by its unique "uuid" property; an unknown uuid gives null.
      Node node = getNodeByUniqueProperty("uuid", "uuid", uuid);
      return node == null ? null : getObject(node);
   }
   
   /**
    * Sets the properties.
    *
    * @param node the node
    * @param map the map to fill
    * @throws DatabaseException the database exception
    */
   public void setProperties(Node node, Map<String, Object> map) throws DatabaseException
   {
   	execute(() -> 
   	{
   		String sep = "";
   		// An empty map sets nothing, and would leave a bare SET.
   		if (map.isEmpty())
   		{
   			return;
   		}
   		// The node is matched by its internal id rather than its uuid property.
   		String query = "MATCH (n) WHERE ID(n) = " + node.getId() + " SET";
   		for (String key : map.keySet())
   		{
   			Object value = map.get(key);
   			// Keys are wrapped in backticks with any backtick doubled. For example, my`key becomes
   			// `my``key`.
   			String quotedKey = "`" + String.valueOf(key).replace("`", "``") + "`";
   			// Null, numbers and booleans are written bare. In Cypher, SET to null removes the
   			// property. Every other value is stringified and quoted.
   			if (value == null || value instanceof Number || value instanceof Boolean)
   			{
   				query += sep + " n." + quotedKey + " = " + value;
   			}
   			else
   			{
   				// escape the value so that it stays inside the string literal
   				String escapedValue = String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
   				query += sep + " n." + quotedKey + " = '" + escapedValue + "'";
   			}
   			sep = ",";
   		}
			getServer().execute(query);
   	});
   }
   

   /**
    * Saves an instance as an object node.
    *
    * @param object the object
    * @return the corresponding node
    * @throws DatabaseException the database exception
    */
   public Node saveAsObjectNode(Object object) throws DatabaseException
   {
      if (object == null)
      {
         return null;
      }
      return execute(() ->
      {
         // Each call creates a new node, even if the object was saved before.
         Node node = createUUIDNode();

         // mark the node as Object
         node.addLabel("__class");
         node.setProperty("__class", object.getClass().getName());
         
         //save declared fields
         List<Field> fields =  Arrays.asList(object.getClass().getDeclaredFields());
         for (Field field : fields)
         {
        		// add the labels given by the labels field
        		if ("labels".equals(field.getName()))
        		{
        			try 
        			{
						field.setAccessible(true);
        				String[] labels = (String[])field.get(object);
        				for (String label : labels == null ? new String[0] : labels)
        				{
        					if (label != null)
        					{
        						node.addLabel(label);
        					}
        				}
        				continue;
        			} 
        			catch (IllegalArgumentException | IllegalAccessException e)
					 {
							e.printStackTrace();
							throw new DatabaseException(e);
					 }
        		}
				if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()))
				{
					continue;
				}
				
				// special cases node and manager must not be managed
            if (field.getName().equals("node")
            	|| field.getName().equals("manager"))
            {
              continue;
            }
            
            // manage all fields
            field.setAccessible(true);
            Class<?> fieldType = field.getType();
            try 
            {
               // A null field is not saved, so it loads back as null.
               if (field.get(object) == null)
               {
                  continue;
               }
               if (String.class.isAssignableFrom(fieldType))
               {
                  node.setProperty(field.getName(), (String)field.get(object));
               }
               else if (Integer.class.isAssignableFrom(fieldType) || int.class.isAssignableFrom(fieldType))
               {
                  node.setProperty(field.getName(), ((Integer)field.get(object)).intValue());
               }
               else if (Double.class.isAssignableFrom(fieldType) || double.class.isAssignableFrom(fieldType))
               {
                  node.setProperty(field.getName(), ((Double)field.get(object)).doubleValue());
               }
               else if (Long.class.isAssignableFrom(fieldType) || long.class.isAssignableFrom(fieldType))
               {
                  node.setProperty(field.getName(), ((Long)field.get(object)).longValue());
               }
               else if (Float.class.isAssignableFrom(fieldType) || float.class.isAssignableFrom(fieldType))
               {
                  node.setProperty(field.getName(), ((Float)field.get(object)).floatValue());
               }
               else if (Boolean.class.isAssignableFrom(fieldType) || boolean.class.isAssignableFrom(fieldType))
               {
                  node.setProperty(field.getName(), ((Boolean)field.get(object)).booleanValue());
               }
               else if (Byte.class.isAssignableFrom(fieldType) || byte.class.isAssignableFrom(fieldType))
               {
                  node.setProperty(field.getName(), ((Byte)field.get(object)).byteValue());
               }
               else if (Property.class.isAssignableFrom(fieldType))
               {
                  // A JavaFX property is saved as its value, read back by fillObjectFXProperties.
                  Property<?> property = (Property<?>)field.get(object);
                  if (property.getValue() != null)
                  {
                     node.setProperty(field.getName(), property.getValue().toString());
                  }
               }
               else
               {
                  Object fieldContent = field.get(object);
                  // Each list element is saved as its own object node and linked by a relationship
                  // whose type is the field name. The elements are linked in list order.
                  if (List.class.isAssignableFrom(field.getType()))
                  {
                     List<?> list = (List<?>)fieldContent;
                     if (fieldContent != null)
                     {
                        field.setAccessible(true);
                        try 
                        {
                           int fieldSize = list.size();
                           for (int i = 0 ; i < fieldSize ; i++)
                           {
                              Object data = list.get(i);
                              Node subnode = saveAsObjectNode(data);
                              node.createRelationshipTo(subnode, field.getName());
                           }
                        } 
                        catch (SecurityException e)
                        {
                           e.printStackTrace();
                           throw new DatabaseException(e);
                        }
                     }
                  }
                  else if (fieldType.isArray())
                  {
                     // Array fields are skipped and produce only a console warning.
                     System.out.println("Warning : Do not manage Arrays !!");
                  }
                  else
                  {
                     // Any other non-null field value is saved recursively as an object node,
                     // linked by a relationship named after the field. fillObjectContent reads it
                     // back through the same name.
                     if (fieldContent != null)
                     {
                        Node subnode = saveAsObjectNode(fieldContent);
                        field.setAccessible(true);
                        node.createRelationshipTo(subnode, field.getName());
                     }
                  }
               }
            } 
            catch (IllegalArgumentException | IllegalAccessException e)
            {
               e.printStackTrace();
               throw new DatabaseException(e);
            }
         }
         return node;
      });
   }
   
   /**
    * Update an object node properties. Only properties are taken into account.
    * It does not take into account labels.
    *
    * @param object the object
    * @param initialNode the node to update
    * @return true when the object is not null
    * @throws DatabaseException the database exception
    */
   public boolean updateObjectNode(Object object, Node initialNode) throws DatabaseException
   {
      if (object == null)
      {
         return false;
      }
      return execute(() ->
      {
      	Node node = initialNode;
      	// When no node is given, it is read from the object's "node" field. getField only finds a
      	// public field, which may be inherited.
      	if (node == null)
      	{
	         Field nodeField;
				try {
					nodeField = object.getClass().getField("node");
					node = (Node)nodeField.get(object);
				} catch (NoSuchFieldException | SecurityException | IllegalArgumentException
						| IllegalAccessException e) {
					e.printStackTrace();
					throw new DatabaseException(e);
				}
      	}

         //save declared fields
         List<Field> fields =  Arrays.asList(object.getClass().getDeclaredFields());
         // Only scalar and String fields are rewritten. Lists, nested objects, labels and
         // relationships are left unchanged.
         for (Field field : fields)
         {
				if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()))
				{
					continue;
				}
				
            if (field.getName().equals("node")
            	|| field.getName().equals("manager"))
            {
              continue;
            }
            field.setAccessible(true);
            Class<?> fieldType = field.getType();
            try 
            {
               // A null field removes the stored value, so it loads back as null.
               if (field.get(object) == null)
               {
                  node.removeProperty(field.getName());
               }
               else if (String.class.isAssignableFrom(fieldType))
               {
                  node.setProperty(field.getName(), (String)field.get(object));
               }
               else if (Integer.class.isAssignableFrom(fieldType) || int.class.isAssignableFrom(fieldType))
               {
                  node.setProperty(field.getName(), ((Integer)field.get(object)).intValue());
               }
               else if (Double.class.isAssignableFrom(fieldType) || double.class.isAssignableFrom(fieldType))
               {
                  node.setProperty(field.getName(), ((Double)field.get(object)).doubleValue());
               }
               else if (Long.class.isAssignableFrom(fieldType) || long.class.isAssignableFrom(fieldType))
               {
                  node.setProperty(field.getName(), ((Long)field.get(object)).longValue());
               }
               else if (Float.class.isAssignableFrom(fieldType) || float.class.isAssignableFrom(fieldType))
               {
                  node.setProperty(field.getName(), ((Float)field.get(object)).floatValue());
               }
               else if (Boolean.class.isAssignableFrom(fieldType) || boolean.class.isAssignableFrom(fieldType))
               {
                  node.setProperty(field.getName(), ((Boolean)field.get(object)).booleanValue());
               }
               else if (Byte.class.isAssignableFrom(fieldType) || byte.class.isAssignableFrom(fieldType))
               {
                  node.setProperty(field.getName(), ((Byte)field.get(object)).byteValue());
               }
            } 
            catch (IllegalArgumentException | IllegalAccessException e)
            {
               e.printStackTrace();
               throw new DatabaseException(e);
            }
         }
         return true;
      });
   }
      
   /**
    * Register the node in database as an object node of the given class.
    *
    * @param node the node to register
    * @param cl the object type associated to the label
    * @throws DatabaseException the database exception
    */
   public void registerAsObjectNode(Node node, Class<?> cl) throws DatabaseException
   {
      // A null class leaves the node unchanged.
      if (cl == null)
      {
         return;
      }
      execute(() ->
      {
         // mark the node as Object
         node.addLabel("__class");
         node.setProperty("__class", cl.getName());
      });
   }
   
   /**
    * Transforms a "raw" simple node into an object node.
    *
    * @param <T> the object class
    * @param node the node to convert
    * @param cl to object type associated to the label
    * @return the db node as an entity node
    * @throws DatabaseException the database exception
    */
   protected <T> T convertToObjectNode(Node node, Class<?> cl) throws DatabaseException
   {
      if (cl == null)
      {
         return null;
      }
      return execute(() ->
      {
         try
         {
            // mark the node as Object
            node.addLabel("__class");
            // After the __class label and property are set, the node is instantiated like any
            // stored object.
            node.setProperty("__class", cl.getName());
            
            return getObject(node);
         } 
         catch (DatabaseException e)
         {
            e.printStackTrace();
            return e;
         }
      });
   }
   
   /**
    * Gather the node from an object.
    * 
    * Node object must have implemented a node field.
    *
    * @param object the object to use
    * @return the node
    * @throws DatabaseException the database exception
    */
   protected Node gatherNode(Object object) throws DatabaseException
   {
		try 
		{
			// getField requires "node" to be a public field, declared or inherited. Otherwise
			// NoSuchFieldException is wrapped in a DatabaseException.
			Field field = object.getClass().getField("node");
			field.setAccessible(true);
			return (Node) field.get(object);
		} 
		catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e)
		{
			throw new DatabaseException(e);
      }
   }

}
