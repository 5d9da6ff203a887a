/*
 * Tests how plain Java objects map to nodes: fields become properties, while object fields and
 * lists become relations to nodes of their own, and loading rebuilds that graph. Also covered are
 * updates, turning existing nodes into objects, lookups by class, label and query, the optional
 * map that keeps one instance per node, and the fields that are skipped.
 */
package net.renlenix.redpill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import net.renlenix.redpill.Models.Employee;
import net.renlenix.redpill.Models.Person;
import net.renlenix.redpill.Models.Score;
import net.renlenix.redpill.Models.Secret;
import net.renlenix.redpill.Models.Single;
import net.renlenix.redpill.Models.Song;
import net.renlenix.redpill.Models.Tagged;
import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.exceptions.DatabaseException;

class ObjectMappingTest extends EmbeddedTest
{
	@Test
	void objectGraphIsSavedAndLoadedBack() throws DatabaseException
	{
		Person ann = new Person("Ann");
		ann.age = 42;
		ann.friend = new Person("Bob");
		ann.children.add(new Person("Cid"));
		ann.children.add(new Person("Dee"));

		// One call saves four objects, since the friend and both children are reached through
		// relations; the one uuid then loads them all back.
		Person back = db.getObjectByUUID(db.getNodeUUID(db.saveAsObjectNode(ann)));

		assertEquals("Ann", back.name);
		assertEquals(42, back.age);
		assertEquals("Bob", back.friend.name);
		// Compared as a set, so the order of the loaded children is not checked.
		assertEquals(Set.of("Cid", "Dee"), back.children.stream().map(child -> child.name).collect(Collectors.toSet()));
		assertNotNull(back.node);
		assertNull(db.getObjectByUUID("no such uuid"));
	}

	@Test
	void inheritedFieldsAndPropertiesAreFilled() throws DatabaseException
	{
		Employee employee = new Employee();
		employee.company = "Acme";
		Node node = db.saveAsObjectNode(employee);
		// The name is written straight to the node; loading is expected to fill it into the field
		// inherited from Person.
		db.setProperties(node, Map.of("name", "Eve"));
		Employee back = db.getObject(node);
		assertEquals("Eve", back.name);
		assertEquals("Acme", back.company);

		Node single = db.saveAsObjectNode(new Single());
		// The title property is inherited from Song, so the JavaFX property of a superclass is
		// expected to be filled and then written back when set.
		db.setProperties(single, Map.of("title", "Intro"));
		Single loaded = db.getObject(single);
		// Setting the loaded property is expected to reach the node at once, with no explicit
		// update call.
		assertEquals("Intro", loaded.title.get());
		loaded.title.set("Outro");
		assertEquals("Outro", db.getProperty(single, "title"));
	}

	@Test
	void nullFieldsAreLeftOutOnSaveAndRemovedOnUpdate() throws DatabaseException
	{
		Score score = new Score();
		Node node = db.saveAsObjectNode(score);
		// Both fields are null, so only the uuid and __class properties added on save are stored.
		assertEquals(Set.of("uuid", "__class"), db.getProperties(node).keySet());

		score.points = 3;
		db.updateObjectNode(score, node);
		assertEquals("3", db.getProperty(node, "points"));
		// Setting the field back to null and updating is expected to remove the property, so the
		// loaded field is null again.
		score.points = null;
		db.updateObjectNode(score, node);
		assertNull(db.<Score>getObject(node).points);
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

	@Test
	void objectsAreUpdatedRegisteredAndCreated() throws DatabaseException
	{
		Person ann = db.getObjectByUUID(db.getNodeUUID(db.saveAsObjectNode(new Person("Ann"))));
		ann.age = 43;
		// With a null node the update is expected to return true and write the new age to the node
		// held in ann.node, the one filled on load.
		assertTrue(db.updateObjectNode(ann, null));
		assertEquals("43", db.getProperty(ann.node, "age"));

		db.setProperties(ann.node, Map.of("name", "Anne"));
		assertEquals("Anne", db.<Person>getObject(ann.node).name);

		Node plain = db.createNode();
		db.setProperty(plain, "name", "Bob");
		// Registering turns a plain node into a Person object node, so its existing name property
		// loads into the field.
		db.registerAsObjectNode(plain, Person.class);
		assertEquals("Bob", db.<Person>getObject(plain).name);

		Person created = db.createObjectNode(Person.class);
		assertTrue(db.hasLabel(created.node, "__class"));
		// Three persons: the saved one, the registered plain node and the one just created.
		assertEquals(3, db.getClassObjects(Person.class.getName()).size());
	}

	@Test
	void objectsAreFoundByClassLabelAndQuery() throws DatabaseException
	{
		db.saveAsObjectNode(new Person("Ann"));
		db.saveAsObjectNode(new Tagged());

		List<Person> persons = db.getClassObjects(Person.class.getName());
		assertEquals("Ann", persons.get(0).name);
		// The Tagged object's label array gave its node both labels, so it is found under each of
		// them.
		List<Tagged> red = db.getLabeledObjects("Red");
		assertEquals("tagged", red.get(0).name);
		assertTrue(db.getLabeledObjects("Big").get(0) instanceof Tagged);
		// The query must return the object node itself, here as n.
		List<Object> matching = db.getMatchingObjects("MATCH (n:__class) WHERE n.name = 'Ann' RETURN n");
		assertEquals(1, matching.size());
		assertEquals(2, db.getAllObjects().size());
	}

	@Test
	void objectsMapKeepsOneInstanceUntilForgotten() throws DatabaseException
	{
		db.saveAsObjectNode(new Person("Ann"));
		String person = Person.class.getName();
		// Without the objects map, every load builds a new instance for the same node.
		assertNotSame(db.getClassObjects(person).get(0), db.getClassObjects(person).get(0));

		// Once the map is in use, the same node gives the same instance until it is forgotten,
		// either by object or by node.
		db.useObjectsMap();
		Person first = db.<Person>getClassObjects(person).get(0);
		assertSame(first, db.getClassObjects(person).get(0));

		db.forgetObject(first);
		Person second = db.<Person>getClassObjects(person).get(0);
		assertNotSame(first, second);
		db.forgetObject(second.node);
		assertNotSame(second, db.getClassObjects(person).get(0));
	}

	@Test
	void staticAndTransientFieldsAreNeitherSavedNorFilled() throws DatabaseException
	{
		Secret secret = new Secret();
		secret.temp = "temporary";
		secret.name = "kept";
		Node node = db.saveAsObjectNode(secret);
		assertEquals(Set.of("uuid", "__class", "name"), db.getProperties(node).keySet());

		// Values stored under the transient and static field names are ignored on load, and the
		// static field keeps its class value.
		db.setProperties(node, Map.of("temp", "stored", "shared", "stored"));
		Secret back = db.getObject(node);
		assertEquals("kept", back.name);
		assertNull(back.temp);
		assertEquals("class value", Secret.shared);
	}
}
