package net.renlenix.redpill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.renlenix.redpill.Models.Person;
import net.renlenix.redpill.exceptions.DatabaseException;

class CypherTest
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

	private long count(String query) throws DatabaseException
	{
		return db.execute(() -> db.execute(query).columnAsObject("c").get(0));
	}

	@Test
	void clearDatabaseRemovesNodesAndRelationships() throws DatabaseException
	{
		Person ann = new Person("Ann");
		ann.friend = new Person("Bob");
		db.saveAsObjectNode(ann);
		assertEquals(1, count("MATCH ()-[r]->() RETURN count(r) AS c"));

		db.clearDatabase();

		assertEquals(0, count("MATCH (n) RETURN count(n) AS c"));
		assertEquals(0, count("MATCH ()-[r]->() RETURN count(r) AS c"));
	}
}
