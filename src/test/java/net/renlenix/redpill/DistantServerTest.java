/*
 * Runs object, node, property and wrapper work against one Bolt server, started for the whole
 * class in a temporary directory, through the url-based DatabaseManager constructor. Each test
 * opens its own manager and closes it at the end. The object work is shared by two tests that
 * differ only in the credentials they pass.
 */
package net.renlenix.redpill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.renlenix.redpill.Models.Box;
import net.renlenix.redpill.Models.Link;
import net.renlenix.redpill.Models.Person;
import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.content.PropertyContainer;
import net.renlenix.redpill.content.Relationship;
import net.renlenix.redpill.content.Relationship.Direction;
import net.renlenix.redpill.exceptions.DatabaseException;

/**
 * The distant mode, through DatabaseManager(url, user, password) on a BoltServer.
 */
class DistantServerTest
{
	/**
	 * The directory must be static because the server is started in a static BeforeAll method,
	 * before any test instance exists.
	 */
	@TempDir
	static Path dir;

	static BoltServer server;

	@BeforeAll
	static void start() throws IOException
	{
		// start picks a free port, so the tests do not depend on the default Bolt port being free.
		server = BoltServer.start(dir.resolve("db").toFile());
	}

	@AfterAll
	static void stop()
	{
		server.stop();
	}

	/**
	 * Saves three linked objects, loads them back by uuid and by class, follows the friend
	 * relation, then clears the database. Clearing matters because the server's store is shared by
	 * every test of the class, and the class listing expects exactly three persons.
	 */
	private static void objectWork(DatabaseManager db) throws DatabaseException
	{
		Person ann = new Person("Ann");
		ann.friend = new Person("Bob");
		ann.children.add(new Person("Cid"));
		String uuid = db.getNodeUUID(db.saveAsObjectNode(ann));

		Person back = db.getObjectByUUID(uuid);
		assertEquals("Bob", back.friend.name);
		// An unknown uuid is expected to give null, not an exception.
		assertNull(db.getObjectByUUID("no such uuid"));
		assertEquals("Cid", back.children.get(0).name);
		List<Person> persons = db.getClassObjects(Person.class.getName());
		// Compared as a set, so the order in which class objects come back is not checked.
		assertEquals(Set.of("Ann", "Bob", "Cid"), persons.stream().map(person -> person.name).collect(Collectors.toSet()));
		assertEquals("Bob", db.<Person>getSingleOutgoingObject(back, "friend").name);

		db.clearDatabase();
		assertTrue(db.getAllObjects().isEmpty());
		db.close();
	}

	@Test
	void objectWorkWithoutAuthentication() throws DatabaseException
	{
		objectWork(new DatabaseManager(server.url(), null, null));
	}

	@Test
	void objectWorkWithUserAndPassword() throws DatabaseException
	{
		// The server runs with authentication off; this test covers the constructor path that
		// passes a user and a password.
		objectWork(new DatabaseManager(server.url(), "neo4j", "secret"));
	}

	/**
	 * Works on a node or a relationship alike, as both are property containers: after removal the
	 * value is null and the key is gone from the full map.
	 */
	private static void propertyWork(DatabaseManager db, PropertyContainer container) throws DatabaseException
	{
		db.setProperty(container, "name", "one");
		assertEquals("one", db.getProperty(container, "name"));
		assertEquals("one", db.getProperties(container).get("name"));
		db.removeProperty(container, "name");
		assertNull(db.getProperty(container, "name"));
		assertFalse(db.getProperties(container).containsKey("name"));
	}

	@Test
	void nodesAndRelationshipsOnTheServer() throws DatabaseException
	{
		DatabaseManager db = new DatabaseManager(server.url(), null, null);
		Node start = db.createNode();
		Node end = db.createNode();
		Relationship link = db.createRelation(start, end, "LINK");

		db.addLabel(start, "Red");
		assertTrue(db.hasLabel(start, "Red"));
		db.removeLabel(start, "Red");
		assertFalse(db.hasLabel(start, "Red"));

		propertyWork(db, start);
		propertyWork(db, link);

		// The link is found outgoing from its start and incoming at its end; the opposite
		// direction and an unknown type give empty lists.
		assertEquals(List.of(link), start.getRelationships(Direction.OUTGOING));
		assertEquals(List.of(), start.getRelationships(Direction.INCOMING));
		assertEquals(List.of(link), end.getRelationships(Direction.BOTH));
		assertEquals(List.of(link), end.getRelationships("LINK", Direction.INCOMING));
		assertEquals(List.of(), start.getRelationships("OTHER", Direction.BOTH));
		assertEquals(start, link.getStartNode());
		assertEquals(end, link.getEndNode());
		assertEquals("LINK", link.getType());
		db.close();
	}

	@Test
	void wrappersOnTheServer() throws DatabaseException
	{
		DatabaseManager db = new DatabaseManager(server.url(), null, null);
		Box start = new Box(db, "name", "start");
		Box end = new Box(db, Map.of("name", "end"));
		Link link = new Link(db, db.createRelation(start.getNode(), end.getNode(), "LINK"));

		assertEquals(start, link.getStart());
		assertEquals("end", link.<Box>getEnd().getProperty("name"));
		db.close();
	}

	@Test
	void failedLambdaIsThrownAndRolledBack() throws DatabaseException
	{
		DatabaseManager db = new DatabaseManager(server.url(), null, null);
		// The count is taken first because earlier tests may have left nodes on the shared server.
		int nodes = db.getServer().getAllNodes().size();

		// Inside the lambda a plain node is created and its uuid asked for, which throws since a
		// plain node has none; the unchanged count then shows the creation was rolled back.
		assertThrows(DatabaseException.class, () -> db.execute(() -> db.getNodeUUID(db.createNode())));
		assertEquals(nodes, db.getServer().getAllNodes().size());
		db.close();
	}
}
