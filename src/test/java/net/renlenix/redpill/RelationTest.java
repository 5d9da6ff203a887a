/*
 * Tests relations between three saved persons that are created anew before each test: finding and
 * removing them by type and direction, single relations that replace the previous one, relations
 * that carry a class of their own, and navigation from loaded objects with relations grouped by
 * type.
 */
package net.renlenix.redpill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.renlenix.redpill.Models.Friendship;
import net.renlenix.redpill.Models.Person;
import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.content.Relationship;
import net.renlenix.redpill.exceptions.DatabaseException;

class RelationTest extends EmbeddedTest
{
	Node ann;
	Node bob;
	Node cid;

	@BeforeEach
	void save() throws DatabaseException
	{
		// Recreated before each test, on the fresh store EmbeddedTest opens for it.
		ann = db.saveAsObjectNode(new Person("Ann"));
		bob = db.saveAsObjectNode(new Person("Bob"));
		cid = db.saveAsObjectNode(new Person("Cid"));
	}

	@Test
	void classRelationsAreFoundInBothDirectionsAndRemoved() throws DatabaseException
	{
		Relationship knows = db.createRelation(ann, bob, "KNOWS");

		// Without a direction the relation is found from its start node; at its end node it is
		// found with INCOMING.
		assertEquals(List.of(knows), db.getClassRelations(ann, "KNOWS"));
		assertEquals(List.of(knows), db.getClassRelations(bob, "KNOWS", Relationship.Direction.INCOMING));
		assertEquals(knows, db.getClassRelation(ann, bob, "KNOWS"));

		db.removeRelation(ann, bob, "KNOWS");
		assertTrue(db.getClassRelations(ann, "KNOWS").isEmpty());

		db.removeRelation(db.createRelation(ann, bob, "KNOWS"));
		db.createRelation(ann, cid, "KNOWS");
		// Removing the node also removes its relations, so ann has no KNOWS left and two objects
		// remain.
		db.removeNodeNodeAndRelations(cid);
		assertTrue(db.getClassRelations(ann, "KNOWS").isEmpty());
		assertEquals(2, db.getAllObjects().size());
	}

	@Test
	void singleRelationsReplaceThePreviousOne() throws DatabaseException
	{
		db.setSingleOutgoingObject(ann, bob, "BEST");
		// The second call replaces the first BEST relation, so the only BEST target left is cid.
		db.setSingleOutgoingObject(ann, cid, "BEST");
		assertEquals(List.of("Cid"), db.getOutgoingProperties(ann, "BEST", "name"));
		assertEquals(List.of(db.getNodeUUID(cid)), db.getOutgoingUuids(ann, "BEST"));

		// Making bob the single incoming BEST object of cid replaces cid's earlier incoming BEST,
		// the one from ann, so ann has no outgoing BEST left.
		db.setSingleIncomingObject(bob, cid, "BEST");
		assertTrue(db.getOutgoingObjects(ann, "BEST").isEmpty());
		assertEquals("Bob", db.<Person>getSingleIncomingObject(cid, "BEST").name);
	}

	@Test
	void relationCarryingAClassIsMappedToItsObject() throws DatabaseException
	{
		Relationship knows = db.createRelation(ann, bob, "KNOWS");
		// The __class property makes the relation load as a Friendship, whose since field is
		// filled from the relation's property.
		db.setProperty(knows, "__class", Friendship.class.getName());
		db.setProperty(knows, "since", "2020");

		List<Friendship> outgoing = db.getOutgoingClassRelations(ann, "KNOWS");
		List<Friendship> incoming = db.getIncomingClassRelations(bob, "KNOWS");
		assertEquals("2020", outgoing.get(0).since);
		assertEquals("2020", incoming.get(0).since);
	}

	@Test
	void navigationFromAnObjectGroupsRelationsByType() throws DatabaseException
	{
		db.createRelation(ann, bob, "KNOWS");
		db.createRelation(cid, bob, "KNOWS");
		db.createRelation(ann, bob, "LIKES");
		Person loadedAnn = db.getObject(ann);
		Person loadedBob = db.getObject(bob);

		assertEquals("Bob", db.<Person>getOutgoingObject(loadedAnn, "LIKES").name);
		// bob has two incoming KNOWS relations, so the single-object getter gives null instead of
		// picking one.
		assertNull(db.getIncomingObject(loadedBob, "KNOWS"));
		assertEquals(2, db.getIncomingObjects(loadedBob, "KNOWS").size());
		assertEquals(Set.of("KNOWS", "LIKES"), Set.copyOf(db.getIncomingRelationKeys(loadedBob)));
		Map<String, List<Relationship>> incoming = db.getIncomingRelations(loadedBob);
		assertEquals(2, incoming.get("KNOWS").size());
		assertEquals(1, incoming.get("LIKES").size());
		assertEquals(Set.of("KNOWS", "LIKES"), db.getOutgoingRelations(loadedAnn).keySet());
		// Giving a type narrows the grouped map to that type alone.
		assertEquals(Set.of("LIKES"), db.getOutgoingRelations(loadedAnn, "LIKES").keySet());
	}

	@Test
	void objectsWithoutNodeAreRefused() throws DatabaseException
	{
		// Objects that were never saved have no node, so relation calls are expected to refuse
		// them with a DatabaseException.
		assertThrows(DatabaseException.class, () -> db.createRelation(new Person("x"), new Person("y"), "KNOWS"));
		assertThrows(DatabaseException.class, () -> db.getClassRelations(new Object(), "KNOWS"));
	}
}
