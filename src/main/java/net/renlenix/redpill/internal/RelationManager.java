/*
 * Adds relationship handling on top of the property lookups: creating, finding and deleting edges
 * between nodes. Each method taking a plain Object first resolves it to its node with gatherNode.
 * If no node is found, it throws a DatabaseException wrapping a NullPointerException; otherwise it
 * delegates to the Node overload, which does the work inside the inherited execute. None of these
 * methods saves the objects themselves.
 */
package net.renlenix.redpill.internal;

import java.util.LinkedList;
import java.util.List;

import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.content.Relationship;
import net.renlenix.redpill.exceptions.DatabaseException;

public class RelationManager extends PropertyManager {

	protected RelationManager(String path) throws DatabaseException
	{
		super(path);
	}
	
	public RelationManager(String url, String user, String password) throws DatabaseException 
	{
		super(url, user, password);
	}
	
	// --------------------------------------------------- RELATIONS / warning these methods do not save the objects.
	
	public Relationship createRelation(Object start, Object end, String type) throws DatabaseException
	{
		Node node1 = gatherNode(start);
		Node node2 = gatherNode(end);
		if ((node1 == null) || (node2 == null))
		{
			throw new DatabaseException(new NullPointerException());
		}
		return createRelation(node1, node2, type);
	}
	
	public Relationship createRelation(Node start, Node end, String type) throws DatabaseException
	{
		return execute (() -> start.createRelationshipTo(end, type));
	}
	
	public void removeRelation(Object start, Object end, String type) throws DatabaseException
	{
		Node node1 = gatherNode(start);
		Node node2 = gatherNode(end);
		if ((node1 == null) || (node2 == null))
		{
			throw new DatabaseException(new NullPointerException());
		}
		removeRelation(node1, node2, type);
	}
	
	public void removeRelation(Node start, Node end, String type) throws DatabaseException
	{
		// Only the first outgoing edge of this type from start to end is removed; when there is
		// none, the call returns quietly.
		Relationship relation = getClassRelation(start, end, type);
		if (relation == null)
		{
			return;
		}
		removeRelation(relation);
	}
	
	public void removeRelation(Relationship relation)  throws DatabaseException
	{
		execute (() -> {relation.delete();});
	}

	public void removeNodeNodeAndRelations(Object object) throws DatabaseException
	{
		Node node1 = gatherNode(object);
		if (node1 == null)
		{
			throw new DatabaseException(new NullPointerException());
		}
		removeNodeNodeAndRelations(node1);
	}

	public void removeNodeNodeAndRelations(Node node) throws DatabaseException
	{
		execute (() -> {		
			// Edges are deleted before the node because Neo4j refuses to delete a node that still
			// has relationships, and DistantNode.delete issues a plain DELETE.
			Iterable<Relationship> relations = node.getRelationships(Relationship.Direction.BOTH);
						
			for (Relationship relation : relations) {
				relation.delete();
			}
			
			node.delete();
		});
	}

	public List<Relationship> getClassRelations(Object object, String relation) throws DatabaseException
	{
		Node node1 = gatherNode(object);
		if (node1 == null)
		{
			throw new DatabaseException(new NullPointerException());
		}
		return getClassRelations(node1, relation);
	}

	public List<Relationship> getClassRelations(Node node, String relation) throws DatabaseException
	{
		// Defaults to outgoing edges only.
		return getClassRelations(node, relation, Relationship.Direction.OUTGOING);
	}

	public List<Relationship> getClassRelations(Object object, String relation, Relationship.Direction direction) throws DatabaseException
	{
		Node node1 = gatherNode(object);
		if (node1 == null)
		{
			throw new DatabaseException(new NullPointerException());
		}
		return getClassRelations(node1, relation, direction);
	}

	public List<Relationship> getClassRelations(Node node, String relation, Relationship.Direction direction) throws DatabaseException
	{
		return execute (() -> {
			List<Relationship> ret = new LinkedList<>();
			// Copies the Iterable into a new list so callers get a List they can size and index.
			Iterable<Relationship> rels = node.getRelationships(relation, direction);
			for (Relationship rel : rels)
			{
				ret.add(rel);
			}
			return ret;
		});
	}


	/**
	 * Returns all outgoing edges of the type, through the same path as getClassRelations(Node,
	 * String).
	 */
	public List<Relationship> getClassRelation(Object object, String relation) throws DatabaseException
	{
		Node node1 = gatherNode(object);
		if (node1 == null)
		{
			throw new DatabaseException(new NullPointerException());
		}
		return getClassRelations(node1, relation);
	}
	
	public Relationship getClassRelation(Node start, Node end, String relation) throws DatabaseException
	{
		return execute (() -> {
			List<Relationship> list = new LinkedList<>();
			Iterable<Relationship> rels = start.getRelationships(relation, Relationship.Direction.OUTGOING);
			for (Relationship rel : rels) {
				// End nodes are compared with equals; for DistantNode this means the same database
				// id, so a freshly fetched wrapper still matches.
				if(rel.getEndNode().equals(end)) {list.add(rel);}
			}
			
			// Yields the first match, or null when start has no such edge to end;
			// removeRelation(Node, Node, String) relies on that null.
			return list.isEmpty() ? null : list.get(0);
		});
	}
}
