package net.renlenix.redpill;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import net.renlenix.redpill.exceptions.DatabaseException;

/**
 * Base of the tests that work on a new embedded store each, in a temporary directory of its own.
 */
abstract class EmbeddedTest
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
}
