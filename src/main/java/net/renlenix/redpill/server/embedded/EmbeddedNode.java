package net.renlenix.redpill.server.embedded;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.content.Relationship;
import net.renlenix.redpill.exceptions.DatabaseException;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.RelationshipType;

/**
 * The Class EmbeddedNode.
 */
public class EmbeddedNode extends Node
{
	
	/** The node. */
	private org.neo4j.graphdb.Node node;

	/**
	 * Instantiates a new embedded node.
	 *
	 * @param node the node
	 */
	public EmbeddedNode(org.neo4j.graphdb.Node node)
	{
		// The wrapped node is kept as given; every method forwards to it.
		this.node = node;
	}

	/**
	 * Delete.
	 *
	 * @throws DatabaseException the database exception
	 */
	@Override
	public void delete() throws DatabaseException
	{
		node.delete();
	}

	/**
	 * Adds the label.
	 *
	 * @param label the label
	 * @throws DatabaseException the database exception
	 */
	@Override
	public void addLabel(String label) throws DatabaseException
	{
		node.addLabel(Label.label(label));
	}

	/**
	 * Removes the label.
	 *
	 * @param label the label
	 * @throws DatabaseException the database exception
	 */
	@Override
	public void removeLabel(String label) throws DatabaseException
	{
		node.removeLabel(Label.label(label));
	}

	/**
	 * Checks for label.
	 *
	 * @param label the label
	 * @return true, if successful
	 * @throws DatabaseException the database exception
	 */
	@Override
	public boolean hasLabel(String label) throws DatabaseException
	{
		return node.hasLabel(Label.label(label));
	}

	/**
	 * Checks for property.
	 *
	 * @param key the key
	 * @return true, if successful
	 * @throws DatabaseException the database exception
	 */
	@Override
	public boolean hasProperty(String key) throws DatabaseException
	{
		return node.hasProperty(key);
	}

	/**
	 * Gets the property.
	 *
	 * @param key the key
	 * @return the property
	 * @throws DatabaseException the database exception
	 */
	@Override
	public String getProperty(String key) throws DatabaseException
	{
		// A missing key gives null. A property stored as a non-String value fails this cast with
		// ClassCastException.
		return (String) node.getProperty(key, null);
	}

	/**
	 * Sets the property.
	 *
	 * @param key the key
	 * @param value the value
	 * @throws DatabaseException the database exception
	 */
	@Override
	public void setProperty(String key, String value) throws DatabaseException
	{
		node.setProperty(key, value);
	}
	
	/**
	 * Removes the property.
	 *
	 * @param key the key
	 * @throws DatabaseException the database exception
	 */
	@Override
	public void removeProperty(String key) throws DatabaseException
	{
		node.removeProperty(key);
	}

	/**
	 * Gets the property keys.
	 *
	 * @return the property keys
	 * @throws DatabaseException the database exception
	 */
	@Override
	public List<String> getPropertyKeys() throws DatabaseException
	{
		// Keys are copied into a new list, so the result does not depend on the wrapped node's
		// Iterable afterwards.
		List<String> ret = new LinkedList<String>();
		
		Iterable<String> keys = node.getPropertyKeys();
		Iterator<String> iterator = keys.iterator();
		while(iterator.hasNext())
		{
			ret.add(iterator.next());
		}
		return ret;
	}

	/**
	 * Gets the id.
	 *
	 * @return the id
	 * @throws DatabaseException the database exception
	 */
	@Override
	public long getId() throws DatabaseException
	{
		return node.getId();
	}

	/**
	 * Creates the relationship to.
	 *
	 * @param target the target node
	 * @param type the type
	 * @return the relationship
	 * @throws DatabaseException the database exception
	 */
	@Override
	public Relationship createRelationshipTo(Node target, String type) throws DatabaseException
	{
		// The target must be an EmbeddedNode; any other Node subclass fails the cast with
		// ClassCastException.
		return new EmbeddedRelationship(node.createRelationshipTo(((EmbeddedNode)target).node, RelationshipType.withName(type)));
	}

	/**
	 * Gets the relationships.
	 *
	 * @param dir the dir
	 * @return the relationships
	 * @throws DatabaseException the database exception
	 */
	@Override
	public List<Relationship>  getRelationships(Relationship.Direction dir) throws DatabaseException
	{
		Direction direction;
		// A null dir throws NullPointerException at the switch; any value not listed falls to
		// BOTH.
		switch(dir)
		{
			case INCOMING:
				direction = Direction.INCOMING;
				break;
			case OUTGOING:
				direction = Direction.OUTGOING;
				break;
			case BOTH:
			default:
				direction = Direction.BOTH;
				break;
		}
		List<Relationship> ret = new LinkedList<Relationship>();
		
		Iterable<org.neo4j.graphdb.Relationship> rels = node.getRelationships(direction);
		Iterator<org.neo4j.graphdb.Relationship> iterator = rels.iterator();
		while(iterator.hasNext())
		{
			ret.add(new EmbeddedRelationship(iterator.next()));
		}
		return ret;
	}

	/**
	 * Gets the relationships.
	 *
	 * @param type the type
	 * @param dir the dir
	 * @return the relationships
	 * @throws DatabaseException the database exception
	 */
	@Override
	public List<Relationship>  getRelationships(String type, Relationship.Direction dir) throws DatabaseException
	{
		Direction direction;
		// Same direction mapping as getRelationships(dir), with the relationship type also matched
		// by name.
		switch(dir)
		{
			case INCOMING:
				direction = Direction.INCOMING;
				break;
			case OUTGOING:
				direction = Direction.OUTGOING;
				break;
			case BOTH:
			default:
				direction = Direction.BOTH;
				break;
		}
		List<Relationship> ret = new LinkedList<Relationship>();
		
		Iterable<org.neo4j.graphdb.Relationship> rels = node.getRelationships(RelationshipType.withName(type), direction);
		Iterator<org.neo4j.graphdb.Relationship> iterator = rels.iterator();
		while(iterator.hasNext())
		{
			ret.add(new EmbeddedRelationship(iterator.next()));
		}
		return ret;
	}

	/**
	 * equals method.
	 *
	 * @param o the object to compare with
	 * @return true, if both wrap nodes with the same id
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o instanceof EmbeddedNode)
		{
			// Two wrappers around the same stored node compare equal even when they are different
			// objects; any other type, and null, compare unequal.
			return node.getId() == ((EmbeddedNode) o).node.getId();
		}
		return false;
	}
	
	/**
	 * Hash code.
	 *
	 * @return the int
	 */
	@Override
	public int hashCode()
	{
		return node.hashCode();
	}
}
