package net.renlenix.redpill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.renlenix.redpill.Models.Employee;
import net.renlenix.redpill.Models.Person;
import net.renlenix.redpill.Models.Song;
import net.renlenix.redpill.content.Node;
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

	@Test
	void baseClassObjectsAreTheSavedObjectsOfThatClass() throws DatabaseException
	{
		db.saveAsObjectNode(new Person("Ann"));
		Employee employee = new Employee();
		employee.company = "Acme";
		db.saveAsObjectNode(employee);

		assertEquals(2, db.getBaseClassObjects(Person.class).size());
		List<Object> employees = db.getBaseClassObjects(Employee.class);
		assertEquals(1, employees.size());
		assertTrue(employees.get(0) instanceof Employee);
	}

	@Test
	void javaFxPropertyIsSavedLoadedAndWrittenBack() throws DatabaseException
	{
		Song song = new Song();
		song.title.set("Intro");
		Node node = db.saveAsObjectNode(song);

		Song back = db.getObjectByUUID(db.getNodeUUID(node));
		assertEquals("Intro", back.title.get());

		back.title.set("Outro");
		assertEquals("Outro", db.getProperty(node, "title"));
	}
}
