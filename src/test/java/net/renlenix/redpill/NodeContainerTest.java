/*
 * Tests the wrapper classes: a Box built on the manager gets its own node with a class property
 * and a uuid and can be rebuilt from that node, while a Link gives back its two ends as wrappers.
 * Labels, properties, array values and listing or removing wrappers by class are covered too.
 */
package net.renlenix.redpill;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.renlenix.redpill.Models.Box;
import net.renlenix.redpill.Models.Link;
import net.renlenix.redpill.Models.Person;
import net.renlenix.redpill.exceptions.DatabaseException;

class NodeContainerTest extends EmbeddedTest
{
	@Test
	void wrapperIsRebuiltFromItsNode() throws DatabaseException
	{
		Box box = new Box(db, "name", "red");

		// getObjectNode rebuilds a Box from the node alone; the test checks its type and equality,
		// not identity.
		Object rebuilt = db.getObjectNode(box.getNode());
		assertTrue(rebuilt instanceof Box);
		assertEquals(box, rebuilt);
		assertEquals("red", ((Box) rebuilt).getProperty("name"));

		db.registerAsObjectNode(box, Box.class);
		Box byUuid = db.getObjectByUUID(box.getUuid());
		assertEquals(box, byUuid);
		// After registration the node is expected to carry the __class label.
		assertTrue(byUuid.hasLabel("__class"));
	}

	@Test
	void nodeWithoutClassGivesNoWrapper() throws DatabaseException
	{
		// A node made by createNode has no class, so no wrapper can be built and null comes back.
		assertNull(db.getObjectNode(db.createNode()));
	}

	@Test
	void relationWrapperGivesItsEndsAsWrappers() throws DatabaseException
	{
		Box start = new Box(db, "name", "start");
		Box end = new Box(db, "name", "end");
		Link link = new Link(db, db.createRelation(start.getNode(), end.getNode(), "LINK"));

		assertEquals(start, link.getStart());
		assertEquals(end, link.getEnd());
		assertEquals("end", link.<Box>getEnd().getProperty("name"));
	}

	@Test
	void wrapperIsCreatedFromMapOrPairs() throws DatabaseException
	{
		Box fromMap = new Box(db, Map.of("name", "map"));
		// Pairs are read two by two: the pair 3 and "skipped" has a name that is not text and is
		// dropped, so only name and color are stored, plus the __class and uuid the wrapper adds.
		Box fromPairs = new Box(db, "name", "pairs", 3, "skipped", "color", "red");

		assertEquals("map", fromMap.getProperty("name"));
		Map<String, Object> properties = fromPairs.getProperties();
		assertEquals(Set.of("name", "color", "__class", "uuid"), properties.keySet());
		assertEquals("red", properties.get("color"));
	}

	@Test
	void arrayPropertiesAreStoredAsTheirElements() throws DatabaseException
	{
		Box box = new Box(db, "sizes", new String[] {"S", "M"});
		db.setProperties(box, Map.of("counts", new int[] {1, 2}));

		// A raw query shows how arrays are stored: the String array stays a String array, and the
		// int array comes back as long values.
		Map<String, Object> row = db.execute(() -> db.execute("MATCH (n) WHERE n.uuid = $uuid RETURN n.sizes AS sizes, n.counts AS counts",
				Map.of("uuid", box.getUuid())).next().asMap());
		assertArrayEquals(new String[] {"S", "M"}, (String[]) row.get("sizes"));
		assertArrayEquals(new long[] {1, 2}, (long[]) row.get("counts"));
	}

	@Test
	void wrapperLabelsAndPropertiesAreSet() throws DatabaseException
	{
		Box box = new Box(db, "name", "box");
		box.setLabel("Red");
		assertTrue(box.hasLabel("Red"));
		db.addLabel(box, "Big");
		assertTrue(db.hasLabel(box, "Big"));
		db.removeLabel(box, "Big");
		assertFalse(box.hasLabel("Big"));

		db.setProperties(box, Map.of("color", "blue"));
		assertEquals("blue", box.getProperty("color"));
		box.setProperty("color", "green");
		assertEquals("green", box.getPropertyValue("color"));
		box.removeProperty("color");
		assertNull(box.getProperty("color"));
	}

	@Test
	void registeredWrappersAreListedAndRemoved() throws DatabaseException
	{
		Box created = db.createObjectNode(Box.class);
		Box registered = new Box(db, "name", "registered");
		db.registerAsObjectNode(registered, Box.class);
		db.saveAsObjectNode(new Person("Ann"));

		assertEquals(Set.of(created, registered), Set.copyOf(db.getClassNodes(Box.class.getName())));
		// Looking up by the NodeContainer base class finds both Box wrappers but not the saved
		// Person.
		assertEquals(Set.of(created, registered), Set.copyOf(db.getBaseClassNodes(NodeContainer.class)));

		db.removeObjectNode(created);
		assertEquals(List.of(registered), db.getClassNodes(Box.class.getName()));
	}
}
