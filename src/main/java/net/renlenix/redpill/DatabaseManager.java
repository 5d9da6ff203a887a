package net.renlenix.redpill;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.content.Relationship;
import net.renlenix.redpill.content.Result;
import net.renlenix.redpill.exceptions.DatabaseException;
import net.renlenix.redpill.internal.RelationManager;

/**
 * The Class DatabaseManager simple facility to help Redpill user to manage databases and objects.
 */
public class DatabaseManager  extends RelationManager
{
	
	/**
	 * Instantiates a new database manager using embedded database.
	 *
	 * @param path the path to the embedded database
	 * @throws DatabaseException the database exception
	 */
	public DatabaseManager(String path) throws DatabaseException
	{
		super(path);
	}

	/**
	 * Instantiates a new database manager using a database server.
	 *
	 * @param url the database url
	 * @param user the database user name
	 * @param password the database password
	 * @throws DatabaseException the database exception
	 */
	public DatabaseManager(String url, String user, String password) throws DatabaseException
	{
		super(url, user, password);
	}

	/**
	 * Gets the objects matching the outgoing relations of the provided one.
	 *
	 * @param object the object
	 * @param relation the relation key
	 * @return the objects matching the outgoing relations
	 * @throws DatabaseException the database exception
	 */
	public <T> List<T> getOutgoingClassRelations(Object object, String relation) throws DatabaseException
	{
		// Each Object overload resolves its node with gatherNode, then behaves exactly like the
		// matching Node overload.
		return getOutgoingClassRelations(gatherNode(object), relation);
	}

	/**
	 * Gets the objects matching the outgoing relations of the provided node.
	 *
	 * @param node the node
	 * @param relation the relation key
	 * @return the objects matching the outgoing relations
	 * @throws DatabaseException the database exception
	 */
	public <T> List<T> getOutgoingClassRelations(Node node, String relation) throws DatabaseException
	{
		// Each element is the object mapped from the relationship itself, not from its end node.
		// getOutgoingObjects maps the end node instead.
		return execute(() -> {
			List<T> ret = new LinkedList<>();
			List<Relationship> rels = node.getRelationships(relation, Relationship.Direction.OUTGOING);
			for(Relationship rel : rels) ret.add(getObject(rel));
			return ret;
		});
	}

	
	/**
	 * Gets the uuid of the Nodes related to the provided one by the
	 * outgoing relation.
	 *
	 * @param object the object
	 * @param relation the relation key
	 * @return the objects uuid
	 * @throws DatabaseException the database exception
	 */
	public List<String> getOutgoingUuids(Object object, String relation) throws DatabaseException
	{
		return getOutgoingUuids(gatherNode(object), relation);
	}

	/**
	 * Gets the uuid of the Nodes related to the provided one by the
	 * outgoing relation.
	 *
	 * @param node the node
	 * @param relation the relation key
	 * @return the objects uuid
	 * @throws DatabaseException the database exception
	 */
	public List<String> getOutgoingUuids(Node node, String relation) throws DatabaseException
	{
		// This is a shortcut for reading the "uuid" property of each target. Targets without that
		// property give null entries.
		return getOutgoingProperties(node, relation, "uuid");
	}

	/**
	 * Gets the properties of the Node related to the provided one by the
	 * outgoing relation.
	 *
	 * @param object the object
	 * @param relation the relation key
	 * @param property the property key
	 * @return the objects properties
	 * @throws DatabaseException the database exception
	 */
	@SuppressWarnings("unchecked")
	public List<String> getOutgoingProperties(Object object, String relation, String property) throws DatabaseException
	{
		return getOutgoingProperties(gatherNode(object), relation, property);
	}

	/**
	 * Gets the properties of the Node related to the provided one by the
	 * outgoing relation.
	 *
	 * @param node the node
	 * @param relation the relation key
	 * @param property the property key
	 * @return the objects properties
	 * @throws DatabaseException the database exception
	 */
	@SuppressWarnings("unchecked")
	public List<String> getOutgoingProperties(Node node, String relation, String property) throws DatabaseException
	{
		return execute(() -> {
			List<String> ret = new LinkedList<>();
			// Relation and property names go through quoteIdentifier, so spaces or backticks in
			// them stay inside the identifier. The start node is matched by its id, a long.
			Result result = execute("Match (c)-[:" + quoteIdentifier(relation) + "]->(n) WHERE id(c) = " 
					+ node.getId() + " RETURN n." + quoteIdentifier(property) + " AS prop");
			// There is one row per matching relationship, so a target reached by two such
			// relationships appears twice.
			while(result.hasNext())
			{
				Map<String, Object> res = result.next().asMap();
				// A property value that is not a String makes this cast throw ClassCastException.
				// A target lacking the property yields null here, as Cypher returns null for a
				// missing property.
				ret.add((String) res.get("prop"));
			}
			return ret;
		});
	}

	/**
	 * Quotes a name as a Cypher identifier.
	 *
	 * @param name the name
	 * @return the quoted identifier
	 */
	private static String quoteIdentifier(String name)
	{
		// Wraps the name in backticks and doubles any backtick inside it, so a`b becomes `a``b`. A
		// null name becomes `null` through String.valueOf.
		return "`" + String.valueOf(name).replace("`", "``") + "`";
	}

	/**
	 * Gets the objects related to the provided one by the outgoing relation.
	 *
	 * @param object the object
	 * @param relation the relation key
	 * @return the objects connected by the outgoing relation
	 * @throws DatabaseException the database exception
	 */
	public <T> List<T> getOutgoingObjects(Object object, String relation) throws DatabaseException
	{
		return getOutgoingObjects(gatherNode(object), relation);
	}

	/**
	 * Gets the objects related to the provided node by the outgoing relation.
	 *
	 * @param node the node
	 * @param relation the relation key
	 * @return the objects connected by the outgoing relation
	 * @throws DatabaseException the database exception
	 */
	public <T> List<T> getOutgoingObjects(Node node, String relation) throws DatabaseException
	{
		return execute(() -> {
			List<T> ret = new LinkedList<>();
			List<Relationship> rels = node.getRelationships(relation, Relationship.Direction.OUTGOING);
			// Each element is the object mapped from the end node of one relationship. Order
			// follows getRelationships, and duplicates are kept.
			for(Relationship rel : rels) ret.add(getObject(rel.getEndNode()));
			return ret;
		});
	}

	/**
	 * Gets the single object related to the provided one by the outgoing relation.
	 *
	 * @param object the object
	 * @param relation the relation key
	 * @return the object connected by the outgoing relation or null if there is not only one
	 * @throws DatabaseException the database exception
	 */
	public <T> T getOutgoingObject(Object object, String relation) throws DatabaseException
	{
		return getOutgoingObject(gatherNode(object), relation);
	}

	/**
	 * Gets the single object related to the provided node by the outgoing relation.
	 *
	 * @param node the node
	 * @param relation the relation key
	 * @return the object connected by the outgoing relation or null if there is not only one
	 * @throws DatabaseException the database exception
	 */
	@SuppressWarnings("unchecked")
	public <T> T getOutgoingObject(Node node, String relation) throws DatabaseException
	{
		List<Object> objects = getOutgoingObjects(node, relation);
		// Null is returned both for no match and for several, so callers cannot tell the two
		// apart. Use getOutgoingObjects to count.
		if((objects == null) || (objects.size() != 1))
		{
			return null;
		}
		
		return (T) objects.get(0);
	}

	/**
	 * Gets the Node related to the provided one by the unique outgoing relation.
	 *
	 * @param object the object
	 * @param relation the relation key
	 * @return the object connected by the outgoing relation or null if exactly one is not found
	 * @throws DatabaseException the database exception
	 */
	public <T> T getSingleOutgoingObject(Object object, String relation) throws DatabaseException
	{
		return getSingleOutgoingObject(gatherNode(object), relation);
	}

	/**
	 * Gets the Node related to the provided one by the unique outgoing relation.
	 *
	 * @param node the node
	 * @param relation the relation key
	 * @return the object connected by the outgoing relation or null if exactly one is not found
	 * @throws DatabaseException the database exception
	 */
	public <T> T getSingleOutgoingObject(Node node, String relation) throws DatabaseException
	{
		List<T> ret = getOutgoingObjects(node, relation);
		// Same rule as getOutgoingObject: zero or several matches both give null.
		if((ret == null) || (ret.size() != 1))
		{
			return null;
		}
		return ret.get(0);
	}

	/**
	 * Sets the only existing outgoing 'name' relation of the start object. Any previous 
	 * outgoing 'name' relation of the start object is removed.
	 *
	 * @param start the start object
	 * @param end the end object
	 * @param name the relation name key
	 * @throws DatabaseException the database exception
	 */
	public void setSingleOutgoingObject(Object start, Object end, String name) 
			throws DatabaseException
	{
		setSingleOutgoingObject(gatherNode(start), gatherNode(end), name);
	}
	
	/**
	 * Sets the only existing outgoing 'name' relation of the start node. Any previous 
	 * outgoing 'name' relation of the start node is removed.
	 *
	 * @param start the start node
	 * @param end the end node
	 * @param name the relation name key
	 * @throws DatabaseException the database exception
	 */
	public void setSingleOutgoingObject(Node start, Node end, String name) 
		throws DatabaseException
	{
		// Existing relations are fetched and removed before the new one is created, so the new
		// relation is never among those deleted. With none found, nothing is removed.
		List<Relationship> rels = getClassRelations(start, name);
		if(rels != null)
		{
			if(rels.size() >= 1)
			{
				for(Relationship rel : rels)
				{
					removeRelation(rel);
				}
			}
		}
		
		createRelation(start, end, name);
	}

	/**
	 * Sets the only existing incoming 'name' relation of the end object. Any previous 
	 * incoming 'name' relation of the end object is removed.
	 *
	 * @param start the start object
	 * @param end the end object
	 * @param name the relation name key
	 * @return the object matching the new relation
	 * @throws DatabaseException the database exception
	 */
	public Object setSingleIncomingObject(Object start, Object end, String name) 
			throws DatabaseException
	{
		// Returns the object mapped from the newly created relationship, not from either node.
		return getObject(setSingleIncomingObject(gatherNode(start), gatherNode(end), name));
	}

	/**
	 * Sets the only existing incoming 'name' relation of the end node. Any previous 
	 * incoming 'name' relation of the end node is removed.
	 *
	 * @param start the start node
	 * @param end the end node
	 * @param name the relation name key
	 * @return the relation between the nodes
	 * @throws DatabaseException the database exception
	 */
	public Relationship setSingleIncomingObject(Node start, Node end, String name) 
		throws DatabaseException
	{
		// Removal is keyed on the end node. Every incoming relation of this name into end is
		// dropped whatever its start node, while start keeps its other outgoing relations.
		List<Relationship> rels = getClassRelations(end, name, Relationship.Direction.INCOMING);
		if(rels != null)
		{
			if(rels.size() >= 1)
			{
				for(Relationship rel : rels)
				{
					removeRelation(rel);
				}
			}
		}
		
		return createRelation(start, end, name);
	}

	/**
	 * Gets the object related by the unique incoming relation.
	 *
	 * @param object the object
	 * @param relation the relation key
	 * @return the object linked to the current one by the incoming relation or null if exactly one is not found
	 * @throws DatabaseException the database exception
	 */
	public <T> T getSingleIncomingObject(Object object, String relation) throws DatabaseException
	{
		return getSingleIncomingObject(gatherNode(object), relation);
	}

	/**
	 * Gets the object related by the unique incoming relation.
	 *
	 * @param node the node
	 * @param relation the relation key
	 * @return the object linked to the current one by the incoming relation or null if exactly one is not found
	 * @throws DatabaseException the database exception
	 */
	public <T> T getSingleIncomingObject(Node node, String relation) throws DatabaseException
	{
		List<T> ret = getIncomingObjects(node, relation);
		// Zero or several incoming matches both give null.
		if((ret == null) || (ret.size() != 1))
		{
			return null;
		}
		return ret.get(0);
	}

	/**
	 * Gets the objects matching the incoming relations of the provided one.
	 *
	 * @param object the object
	 * @param relation the relation key
	 * @return the objects matching the incoming relations
	 * @throws DatabaseException the database exception
	 */
	public <T> List<T> getIncomingClassRelations(Object object, String relation) throws DatabaseException
	{
		return getIncomingClassRelations(gatherNode(object), relation);
	}

	/**
	 * Gets the objects matching the incoming relations of the provided node.
	 *
	 * @param node the node
	 * @param relation the relation key
	 * @return the objects matching the incoming relations
	 * @throws DatabaseException the database exception
	 */
	public <T> List<T> getIncomingClassRelations(Node node, String relation) throws DatabaseException
	{
		return execute(() -> {
			List<T> ret = new LinkedList<>();
			List<Relationship> rels = node.getRelationships(relation, Relationship.Direction.INCOMING);
			for(Relationship rel : rels) ret.add(getObject(rel));
			return ret;
		});
	}

	/**
	 * Gets the objects related to the provided one by the incoming relation.
	 *
	 * @param object the object
	 * @param relation the relation key
	 * @return the objects connected by the incoming relation
	 * @throws DatabaseException the database exception
	 */
	public <T> List<T> getIncomingObjects(Object object, String relation) throws DatabaseException
	{
		return getIncomingObjects(gatherNode(object), relation);
	}

	/**
	 * Gets the objects related to the provided node by the incoming relation.
	 *
	 * @param node the node
	 * @param relation the relation key
	 * @return the objects connected by the incoming relation
	 * @throws DatabaseException the database exception
	 */
	public <T> List<T> getIncomingObjects(Node node, String relation) throws DatabaseException
	{
		return execute(() -> {
			List<T> ret = new LinkedList<>();
			List<Relationship> rels = node.getRelationships(relation, Relationship.Direction.INCOMING);
			// Each element is the object mapped from the start node of one incoming relationship.
			for(Relationship rel : rels) ret.add(getObject(rel.getStartNode()));
			return ret;
		});
	}

	/**
	 * Gets the single object related to the provided one by the incoming relation.
	 *
	 * @param object the object
	 * @param relation the relation key
	 * @return the object connected by the incoming relation or null if there is not only one
	 * @throws DatabaseException the database exception
	 */
	@SuppressWarnings("unchecked")
	public <T> T getIncomingObject(Object object, String relation) 
			throws DatabaseException
	{
		return getIncomingObject(gatherNode(object), relation);
	}

	/**
	 * Gets the single object related to the provided node by the incoming relation.
	 *
	 * @param node the node
	 * @param relation the relation key
	 * @return the object connected by the incoming relation or null if there is not only one
	 * @throws DatabaseException the database exception
	 */
	@SuppressWarnings("unchecked")
	public <T> T getIncomingObject(Node node, String relation) 
			throws DatabaseException
	{
		List<Object> objects = getIncomingObjects(node, relation);
		// Null covers both no match and several matches.
		if((objects == null) || (objects.size() != 1))
		{
			return null;
		}
		
		return (T) objects.get(0);
	}
	
	/**
	 * Gets the incoming relation names for the node.
	 *
	 * @param object the object matching the node
	 * @return the relation keys
	 * @throws DatabaseException the database exception
	 */
	public List<String> getIncomingRelationKeys(Object object) throws DatabaseException
	{
		return getIncomingRelationKeys(gatherNode(object));
	}
	
	/**
	 * Gets the incoming relation names for the node.
	 *
	 * @param node the node
	 * @return the relation keys
	 * @throws DatabaseException the database exception
	 */
	public List<String> getIncomingRelationKeys(Node node) throws DatabaseException
	{
		return execute(() -> {
			List<String> ret = new LinkedList<>();
			
			// Takes all incoming relationships, whatever their type.
			List<Relationship> rels = node.getRelationships(Relationship.Direction.INCOMING);
			rels.forEach(rel -> {
				try {
					String key = rel.getType();
					// Each type is kept once, in first-seen order. The contains check scans the
					// list, so the cost grows with the number of distinct types.
					if(!ret.contains(key)) ret.add(key);
				} catch (DatabaseException e) {
					// A relation whose type cannot be read is printed and skipped. The result may
					// then be incomplete instead of the call failing.
					e.printStackTrace();
				}
			});
			return ret;
		});
	}
	
	/**
	 * Gets the incoming relations for the node, grouped by type.
	 *
	 * @param object the object matching the node
	 * @return the relations
	 * @throws DatabaseException the database exception
	 */
	public Map<String, List<Relationship>> getIncomingRelations(Object object) 
			throws DatabaseException
	{
		return getIncomingRelations(gatherNode(object));
	}

	/**
	 * Gets the incoming relations for the node, grouped by type.
	 *
	 * @param node the node
	 * @return the relations
	 * @throws DatabaseException the database exception
	 */
	public Map<String, List<Relationship>> getIncomingRelations(Node node) 
			throws DatabaseException
	{
		return execute(() -> {
			// Keys come from a HashMap and have no set order. Each list keeps the order given by
			// getRelationships.
			Map<String, List<Relationship>> ret = new HashMap<>();
			List<Relationship> rels = node.getRelationships(Relationship.Direction.INCOMING);
			rels.forEach(rel -> {
				try {
					String name = rel.getType();
					List<Relationship> vect = ret.get(name);
					if(vect == null)
					{
						vect = new LinkedList<>();
						ret.put(name, vect);
					}
					vect.add(rel);
				} catch (DatabaseException e) {
					// A relation whose type cannot be read is printed and left out of every group.
					e.printStackTrace();
				}
			});
			return ret;
		});
	}
	
	/**
	 * Gets the outgoing relations for the node, grouped by type.
	 *
	 * @param object the object matching the node
	 * @return the relations
	 * @throws DatabaseException the database exception
	 */
	public Map<String, List<Relationship>> getOutgoingRelations(Object object) 
			throws DatabaseException
	{
		return getOutgoingRelations(gatherNode(object));
	}

	/**
	 * Gets the outgoing relations for the node, grouped by type.
	 *
	 * @param node the node
	 * @return the relations
	 * @throws DatabaseException the database exception
	 */
	public Map<String, List<Relationship>> getOutgoingRelations(Node node) 
			throws DatabaseException
	{
		return execute(() -> {
			// Keys have no set order. Each list keeps the order given by getRelationships.
			Map<String, List<Relationship>> ret = new HashMap<>();
			List<Relationship> rels = node.getRelationships(Relationship.Direction.OUTGOING);
			rels.forEach(rel -> {
				try {
					String name = rel.getType();
					List<Relationship> vect = ret.get(name);
					if(vect == null)
					{
						vect = new LinkedList<>();
						ret.put(name, vect);
					}
					vect.add(rel);
				} catch (DatabaseException e) {
					// A relation whose type cannot be read is printed and left out of every group.
					e.printStackTrace();
				}
			});
			return ret;
		});
	}

	/**
	 * Gets the outgoing relations for the node on the provided key, grouped by type.
	 *
	 * @param object the object matching the node
	 * @param key the relation key
	 * @return the relations
	 * @throws DatabaseException the database exception
	 */
	public Map<String, List<Relationship>> getOutgoingRelations(Object object, String key) 
			throws DatabaseException
	{
		return getOutgoingRelations(gatherNode(object), key);
	}

	/**
	 * Gets the outgoing relations for the node on the provided key, grouped by type.
	 *
	 * @param node the node
	 * @param key the relation key
	 * @return the relations
	 * @throws DatabaseException the database exception
	 */
	public Map<String, List<Relationship>> getOutgoingRelations(Node node, String key) 
			throws DatabaseException
	{
		return execute(() -> {
			Map<String, List<Relationship>> ret = new HashMap<>();
			// Relationships are first narrowed by key, then grouped by the type each one reports.
			List<Relationship> rels = node.getRelationships(key, Relationship.Direction.OUTGOING);
			rels.forEach(rel -> {
				try {
					String name = rel.getType();
					List<Relationship> vect = ret.get(name);
					if(vect == null)
					{
						vect = new LinkedList<>();
						ret.put(name, vect);
					}
					vect.add(rel);
				} catch (DatabaseException e) {
					// A relation whose type cannot be read is printed and left out of every group.
					e.printStackTrace();
				}
			});
			return ret;
		});
	}
}
