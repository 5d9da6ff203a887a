package net.renlenix.redpill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.renlenix.redpill.Models.Person;
import net.renlenix.redpill.exceptions.DatabaseException;

class ObjectMappingTest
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
	void objectGraphIsSavedAndLoadedBack() throws DatabaseException
	{
		Person ann = new Person("Ann");
		ann.age = 42;
		ann.friend = new Person("Bob");
		ann.children.add(new Person("Cid"));
		ann.children.add(new Person("Dee"));

		Person back = db.getObjectByUUID(db.getNodeUUID(db.saveAsObjectNode(ann)));

		assertEquals("Ann", back.name);
		assertEquals(42, back.age);
		assertEquals("Bob", back.friend.name);
		assertEquals(Set.of("Cid", "Dee"), back.children.stream().map(child -> child.name).collect(Collectors.toSet()));
		assertNotNull(back.node);
	}
}
