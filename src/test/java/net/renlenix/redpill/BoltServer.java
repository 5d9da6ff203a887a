package net.renlenix.redpill;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.factory.GraphDatabaseFactory;
import org.neo4j.graphdb.factory.GraphDatabaseSettings;
import org.neo4j.kernel.configuration.BoltConnector;

/**
 * Test helper, not part of the library: a Neo4j 3.5 server started in this JVM from the embedded
 * package, with its Bolt connector on a loopback port and no authentication. The distant tests
 * run against it, and its main starts one to try the example on bolt://localhost:PORT.
 */
public class BoltServer
{
	private final GraphDatabaseService graphDb;
	private final int port;

	public BoltServer(File directory, int port)
	{
		BoltConnector bolt = new BoltConnector("0");
		this.port = port;
		graphDb = new GraphDatabaseFactory().newEmbeddedDatabaseBuilder(directory)
				.setConfig(bolt.type, "BOLT")
				.setConfig(bolt.enabled, "true")
				.setConfig(bolt.listen_address, "localhost:" + port)
				.setConfig(GraphDatabaseSettings.auth_enabled, "false")
				.newGraphDatabase();
	}

	/** Starts a server on a free port, storing in directory. */
	public static BoltServer start(File directory) throws IOException
	{
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		return new BoltServer(directory, port);
	}

	public String url()
	{
		return "bolt://localhost:" + port;
	}

	public void stop()
	{
		graphDb.shutdown();
	}

	/**
	 * Arguments: the port (7687 by default), then the store directory (a new temporary one by
	 * default). Runs until the JVM is stopped.
	 */
	public static void main(String[] args) throws IOException, InterruptedException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7687;
		File directory = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("bolt").resolve("db").toFile();
		BoltServer server = new BoltServer(directory, port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("Bolt server on " + server.url() + ", store " + directory + "; stop it with Ctrl-C");
		Thread.currentThread().join();
	}
}
