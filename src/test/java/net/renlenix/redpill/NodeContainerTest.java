package net.renlenix.redpill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.renlenix.redpill.Models.Box;
import net.renlenix.redpill.Models.Link;
import net.renlenix.redpill.exceptions.DatabaseException;

class NodeContainerTest
{
	@TempDir
	Path dir;

	DatabaseManager db;

	@BeforeEach
	void open() throws DatabaseException
	{
		db = new DatabaseManager(dir.resolve("db").toString());
	}

	@AfterEach
	void close() throws DatabaseException
	{
		db.close();
	}

	@Test
	void wrapperIsRebuiltFromItsNode() throws DatabaseException
	{
		Box box = new Box(db, "name", "red");

		Object rebuilt = db.getObjectNode(box.getNode());
		assertTrue(rebuilt instanceof Box);
		assertEquals(box, rebuilt);
		assertEquals("red", ((Box) rebuilt).getProperty("name"));

		db.registerAsObjectNode(box, Box.class);
		Box byUuid = db.getObjectByUUID(box.getUuid());
		assertEquals(box, byUuid);
		assertTrue(byUuid.hasLabel("__class"));
	}

	@Test
	void nodeWithoutClassGivesNoWrapper() throws DatabaseException
	{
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
}
