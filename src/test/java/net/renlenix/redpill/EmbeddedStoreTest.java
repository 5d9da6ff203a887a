/*
 * Tests how a store location is opened and closed. A directory keeps its data; a .zip path, or one
 * with a registered suffix, is packed into an archive on close and unpacked on open. A zip entry
 * that leads outside its target is refused, and a null location fails in both constructors. Each
 * store is written by one manager, closed, then read by a new one.
 */
package net.renlenix.redpill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.renlenix.redpill.Models.Person;
import net.renlenix.redpill.exceptions.DatabaseException;
import net.renlenix.redpill.server.embedded.EmbeddedServer;

class EmbeddedStoreTest
{
	@TempDir
	Path dir;

	/**
	 * Returns the uuid so that the reopened store can be searched for the same node.
	 */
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
	void zipStoreIsPackedOnCloseAndUnpackedOnOpen() throws Exception
	{
		Path zip = dir.resolve("graph.zip");
		String uuid = saveAndClose(zip.toString());
		assertTrue(Files.isRegularFile(zip));
		try (ZipFile archive = new ZipFile(zip.toFile()))
		{
			// the store's empty index directory stays a directory
			assertTrue(archive.getEntry("index").isDirectory());
		}
		assertEquals("Ann", reopenAndLoad(zip.toString(), uuid).name);
	}

	@Test
	void registeredSuffixIsPackedLikeZip() throws Exception
	{
		// Registers graph as a compressed suffix on the class, so a store named store.graph is
		// expected to be packed like a .zip one.
		EmbeddedServer.addCompressedSuffix("graph");
		Path store = dir.resolve("store.graph");
		String uuid = saveAndClose(store.toString());
		// Opening the file as a ZipFile throws unless it is a valid archive, which is the whole
		// check here.
		new ZipFile(store.toFile()).close();
		assertEquals("Ann", reopenAndLoad(store.toString(), uuid).name);
	}

	@Test
	void entryOutsideTheTemporaryDirectoryIsRefused() throws IOException
	{
		Path zip = dir.resolve("evil.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)))
		{
			// The entry name climbs one level above the directory it would be unpacked into;
			// unzipDatabase is expected to refuse it with an IOException naming the entry.
			out.putNextEntry(new ZipEntry("../outside"));
			out.closeEntry();
		}
		IOException refused = assertThrows(IOException.class, () -> EmbeddedServer.unzipDatabase(zip.toString()));
		assertEquals("Invalid zip entry : ../outside", refused.getMessage());
	}

	@Test
	void missingLocationIsRefused()
	{
		assertThrows(DatabaseException.class, () -> new DatabaseManager(null));
		assertThrows(DatabaseException.class, () -> new DatabaseManager(null, "neo4j", "secret"));
	}
}
