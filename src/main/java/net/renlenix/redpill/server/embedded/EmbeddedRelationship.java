package net.renlenix.redpill.server.embedded;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.content.Relationship;

/**
 * The Class EmbeddedRelationship.
 */
public class EmbeddedRelationship extends Relationship
{
	
	/** The  relationship. */
	org.neo4j.graphdb.Relationship relation;
	
	
	/**
	 * Instantiates a new embedded relationship.
	 *
	 * @param relation the relation
	 */
	public EmbeddedRelationship(org.neo4j.graphdb.Relationship relation)
	{
		// The relationship is kept as given; every method forwards to it.
		this.relation = relation;
	}
	
	/**
	 * Delete.
	 */
	@Override
	public void delete()
	{
		relation.delete();
	}


	/**
	 * Checks for property.
	 *
	 * @param key the key
	 * @return true, if successful
	 */
	@Override
	public boolean hasProperty(String key)
	{
		return relation.hasProperty(key);
	}

	/**
	 * Gets the property.
	 *
	 * @param key the key
	 * @return the property
	 */
	@Override
	public String getProperty(String key)
	{
		// A missing key gives null. A property stored as a non-String value fails this cast with
		// ClassCastException.
		return  (String) relation.getProperty(key, null);
	}

	/**
	 * Sets the property.
	 *
	 * @param key the key
	 * @param value the value
	 */
	@Override
	public void setProperty(String key, String value)
	{
		relation.setProperty(key, value);
	}
	

	/**
	 * Removes the property.
	 *
	 * @param key the key
	 */
	@Override
	public void removeProperty(String key)
	{
		relation.removeProperty(key);
	}
	

	/**
	 * Gets the property keys.
	 *
	 * @return the property keys
	 */
	@Override
	public List<String> getPropertyKeys()
	{
		List<String> ret = new LinkedList<String>();
		
		Iterable<String> keys = relation.getPropertyKeys();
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
	 */
	@Override
	public long getId()
	{
		return relation.getId();
	}

	/**
	 * Gets the start node.
	 *
	 * @return the start node
	 */
	@Override
	public Node getStartNode()
	{
		// A new wrapper is made on each call, so compare results with equals, not ==.
		return new EmbeddedNode(relation.getStartNode());
	}

	/**
	 * Gets the end node.
	 *
	 * @return the end node
	 */
	@Override
	public Node getEndNode()
	{
		return new EmbeddedNode(relation.getEndNode());
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	@Override
	public String getType()
	{
		// Returns the type's name, the same string accepted by EmbeddedNode.createRelationshipTo.
		return relation.getType().name();
	}
	
	/**
	 * equals method.
	 *
	 * @param o the object to compare with
	 * @return true, if both wrap relationships with the same id
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o instanceof EmbeddedRelationship)
		{
			// Equal when both wrap relationships with the same id; any other type, and null, are
			// unequal.
			return relation.getId() == ((EmbeddedRelationship) o).relation.getId();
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
		return relation.hashCode();
	}
}
