/*
 * Tests lookups and ordering of saved objects by a property value, both among one object's related
 * children and among all objects of a class. Also covers an index created on the class label and
 * values that hold a single quote.
 */
package net.renlenix.redpill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import net.renlenix.redpill.Models.Person;
import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.exceptions.DatabaseException;

class PropertyQueryTest extends EmbeddedTest
{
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

		// The children were saved as Zoe, Al, Max, so the sorted result shows the order comes from
		// the name property, not from insertion.
		assertEquals(List.of("Al", "Max", "Zoe"), names(db.getObjectsOrderByProperty(node, "children", "name")));
	}

	@Test
	void objectsAreFoundAndOrderedByProperty() throws DatabaseException
	{
		String person = Person.class.getName();
		for (String name : List.of("Zoe", "Al", "Max"))
		{
			Person saved = new Person(name);
			// The age is the length of the name, so Al has 2 and is the only match for age "2"
			// below, written as text like all read-back values.
			saved.age = name.length();
			db.saveAsObjectNode(saved);
		}
		db.createIndex("name");
		List<String> indexes = db.execute(() -> db.execute("CALL db.indexes()").columnAsObject("description"));
		// createIndex is expected to put an index on the __class label for the given property.
		assertTrue(indexes.contains("INDEX ON :__class(name)"));

		assertEquals(List.of("Max"), names(db.getObjectsByUniqueProperty(person, "name", "Max")));
		assertEquals(List.of("Al", "Max", "Zoe"), names(db.getObjectsOrderedByProperty(person, "name")));
		assertEquals(List.of("Al"), names(db.getObjectsByUniqueProperty(Map.of("__class", person, "age", "2"))));
		assertEquals("Zoe", db.<Person>getObjectByUniqueProperty("name", "Zoe").name);
		assertNull(db.getObjectByUniqueProperty("name", "Nobody"));
	}

	@Test
	void valuesWithQuotesAreFound() throws DatabaseException
	{
		// A single quote would end a quoted Cypher literal; both the single-property form and the
		// map form are expected to find the value anyway.
		db.saveAsObjectNode(new Person("O'Neil"));
		String person = Person.class.getName();

		assertEquals(List.of("O'Neil"), names(db.getObjectsByUniqueProperty(person, "name", "O'Neil")));
		assertEquals(List.of("O'Neil"), names(db.getObjectsByUniqueProperty(Map.of("__class", person, "name", "O'Neil"))));
	}
}
