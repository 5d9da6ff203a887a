package net.renlenix.redpill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.renlenix.redpill.Models.Person;
import net.renlenix.redpill.exceptions.DatabaseException;

class EmbeddedStoreTest
{
	@TempDir
	Path dir;

	private String saveAndClose(String path) throws DatabaseException
	{
		DatabaseManager db = new DatabaseManager(path);
		String uuid = db.getNodeUUID(db.saveAsObjectNode(new Person("Ann")));
		db.close();
		return uuid;
	}

	private Person reopenAndLoad(String path, String uuid) throws DatabaseException
	{
		DatabaseManager db = new DatabaseManager(path);
		Person person = db.getObjectByUUID(uuid);
		db.close();
		return person;
	}

	@Test
	void directoryStoreKeepsItsDataAfterReopening() throws DatabaseException
	{
		String path = dir.resolve("db").toString();
		String uuid = saveAndClose(path);
		assertEquals("Ann", reopenAndLoad(path, uuid).name);
	}

	@Test
	void zipStoreIsPackedOnCloseAndUnpackedOnOpen() throws DatabaseException
	{
		Path zip = dir.resolve("graph.zip");
		String uuid = saveAndClose(zip.toString());
		assertTrue(Files.isRegularFile(zip));
		assertEquals("Ann", reopenAndLoad(zip.toString(), uuid).name);
	}
}
