/*
 * Tests node operations on the manager against an embedded store: uuids and lookup by uuid, labels
 * and lookup by a labelled property, and properties that are read back as text.
 */
package net.renlenix.redpill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.exceptions.DatabaseException;

class NodeTest extends EmbeddedTest
{
	@Test
	void nodesAreFoundByTheirUuid() throws DatabaseException
	{
		Node node = db.createUUIDNode();
		String uuid = db.getNodeUUID(node);
		db.setProperty(node, "name", "pen");

		assertEquals(node, db.getNodeByUUID(uuid));
		assertEquals("pen", db.getPropertyByUuid(uuid, "name"));
		// convertToUUID on a node that already has a uuid leaves that uuid unchanged.
		db.convertToUUID(node);
		assertEquals(uuid, db.getNodeUUID(node));
		assertNull(db.getNodeByUUID("no such uuid"));

		Node plain = db.createNode();
		// A plain node has no uuid, so getNodeUUID throws; after convertToUUID it has one that
		// finds the node.
		assertThrows(DatabaseException.class, () -> db.getNodeUUID(plain));
		db.convertToUUID(plain);
		assertEquals(plain, db.getNodeByUUID(db.getNodeUUID(plain)));
	}

	@Test
	void labelsAreAddedListedSearchedAndRemoved() throws DatabaseException
	{
		Node red = db.createNode();
		Node blue = db.createNode();
		Node other = db.createNode();
		for (Node node : List.of(red, blue, other))
		{
			db.addLabel(node, "Tag");
		}
		db.setProperty(red, "color", "red");
		db.setProperty(blue, "color", "blue");
		db.setProperty(other, "color", "red");

		assertTrue(db.hasLabel(red, "Tag"));
		assertEquals(3, db.getLabeledNodes("Tag").size());
		// Blue has one match, so the single lookup finds it; red is held by two nodes and needs
		// the plural form; green is held by none and gives null.
		assertEquals(blue, db.getNodeByUniqueProperty("Tag", "color", "blue"));
		assertEquals(2, db.getNodesByUniqueProperty("Tag", "color", "red").size());
		assertNull(db.getNodeByUniqueProperty("Tag", "color", "green"));
		// The server-level find methods are expected to agree with the manager-level lookups
		// above.
		assertEquals(3, db.getServer().findNodes("Tag").size());
		assertEquals(blue, db.getServer().findNode("Tag", "color", "blue"));
		assertEquals(2, db.getServer().findNodes("Tag", "color", "red").size());

		db.removeLabel(red, "Tag");
		assertFalse(db.hasLabel(red, "Tag"));
		assertEquals(2, db.getLabeledNodes("Tag").size());
	}

	@Test
	void propertiesAreTextAndNullRemovesThem() throws DatabaseException
	{
		Node node = db.createNode();
		db.setProperty(node, "count", 42);
		db.setProperty(node, "name", "pen");

		// Values come back as text: the number 42 is read as "42".
		assertEquals("42", db.getProperty(node, "count"));
		assertEquals(Map.of("count", "42", "name", "pen"), db.getProperties(node));

		// Setting null removes the property rather than storing a null, so its key also leaves the
		// full map.
		db.setProperty(node, "count", null);
		assertNull(db.getProperty(node, "count"));
		assertEquals(Map.of("name", "pen"), db.getProperties(node));
		db.removeProperty(node, "name");
		assertTrue(db.getProperties(node).isEmpty());
	}
}
