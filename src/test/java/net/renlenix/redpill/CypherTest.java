/*
 * Exercises the raw query side of DatabaseManager on a fresh embedded store: clearing the graph,
 * reading results by row or by column, and the all-or-nothing effect of a lambda given to execute.
 * Counts come from a helper that runs a query returning one column named c.
 */
package net.renlenix.redpill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.renlenix.redpill.Models.Person;
import net.renlenix.redpill.content.Record;
import net.renlenix.redpill.content.Result;
import net.renlenix.redpill.exceptions.DatabaseException;

class CypherTest extends EmbeddedTest
{
	private long count(String query) throws DatabaseException
	{
		// The query runs inside the lambda form of execute, so its result is read while that call
		// is still open; the first value of column c is the count, which comes back as a long.
		return db.execute(() -> db.execute(query).columnAsObject("c").get(0));
	}

	@Test
	void clearDatabaseRemovesNodesAndRelationships() throws DatabaseException
	{
		Person ann = new Person("Ann");
		ann.friend = new Person("Bob");
		db.saveAsObjectNode(ann);
		// The one relationship is the friend link from the saved person to the nested one, which
		// is also why the server sees two nodes.
		assertEquals(1, count("MATCH ()-[r]->() RETURN count(r) AS c"));
		assertEquals(2, db.getServer().getAllNodes().size());
		assertEquals(1, db.getServer().getAllRelationships().size());

		db.clearDatabase();

		assertEquals(0, count("MATCH (n) RETURN count(n) AS c"));
		assertEquals(0, count("MATCH ()-[r]->() RETURN count(r) AS c"));
	}

	@Test
	void queriesAreReadByRowsAndByColumn() throws DatabaseException
	{
		db.execute("CREATE (:Item {name: 'pen'}), (:Item {name: 'cup'})");

		List<Map<String, Object>> rows = db.execute(() -> {
			Result result = db.execute("MATCH (n:Item) WHERE n.name = $name RETURN n.name AS name", Map.of("name", "cup"));
			List<Map<String, Object>> read = new LinkedList<>();
			while (result.hasNext())
			{
				read.add(result.next().asMap());
			}
			return read;
		});
		assertEquals(List.of(Map.of("name", "cup")), rows);

		List<String> names = db.execute(() -> db.execute("MATCH (n:Item) RETURN n.name AS name ORDER BY name").columnAsObject("name"));
		assertEquals(List.of("cup", "pen"), names);

		Record row = db.execute(() -> db.execute("RETURN [1, 2] AS list").next());
		assertEquals(List.of(1L, 2L), row.getAsList("list"));
		// A missing key is expected to give an empty list, not null.
		assertEquals(List.of(), row.getAsList("missing"));
	}

	@Test
	void lambdaWritesAreCommittedTogetherOrNotAtAll() throws DatabaseException
	{
		db.execute(() -> {
			db.createNode();
			db.createNode();
		});
		assertEquals(2, count("MATCH (n) RETURN count(n) AS c"));

		// The lambda creates a node and then throws; the exception leaves execute and the count
		// stays at 2, so that node was rolled back.
		assertThrows(DatabaseException.class, () -> db.execute(() -> {
			db.createNode();
			throw new DatabaseException("stop");
		}));
		assertEquals(2, count("MATCH (n) RETURN count(n) AS c"));
	}
}
