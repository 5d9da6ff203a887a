package net.renlenix.redpill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.renlenix.redpill.Models.Person;
import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.exceptions.DatabaseException;

class PropertyQueryTest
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

	private static List<String> names(List<Person> persons)
	{
		return persons.stream().map(person -> person.name).collect(Collectors.toList());
	}

	@Test
	void childrenAreOrderedByProperty() throws DatabaseException
	{
		Person ann = new Person("Ann");
		ann.children.add(new Person("Zoe"));
		ann.children.add(new Person("Al"));
		ann.children.add(new Person("Max"));
		Node node = db.saveAsObjectNode(ann);

		assertEquals(List.of("Al", "Max", "Zoe"), names(db.getObjectsOrderByProperty(node, "children", "name")));
	}
}
