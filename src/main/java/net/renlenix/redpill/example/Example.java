package net.renlenix.redpill.example;

import java.util.LinkedList;
import java.util.List;

import net.renlenix.redpill.DatabaseManager;
import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.exceptions.DatabaseException;

/**
 * Example: opens the store given as first argument (a directory, a .zip file or a bolt:// URL,
 * then optionally a user and a password), saves a small object graph, reads it back and
 * navigates one relation.
 */
public class Example
{
	/** A person, saved as an object node. */
	public static class Person
	{
		/** Filled with the backing node on load, and used to navigate from the object. */
		public Node node;
		String name;
		Person friend;
		List<Person> children = new LinkedList<>();
	}

	public static void main(String[] args) throws DatabaseException
	{
		String store = args.length > 0 ? args[0] : "example.zip";
		DatabaseManager db = store.startsWith("bolt://")
				? new DatabaseManager(store, args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null)
				: new DatabaseManager(store);

		Person alice = new Person();
		alice.name = "Alice";
		alice.friend = new Person();
		alice.friend.name = "Bob";
		Person carol = new Person();
		carol.name = "Carol";
		alice.children.add(carol);

		Node node = db.saveAsObjectNode(alice);
		String uuid = db.getNodeUUID(node);

		Person loaded = db.getObjectByUUID(uuid);
		Person friend = db.getSingleOutgoingObject(loaded, "friend");
		System.out.println("saved " + loaded.name + " with uuid " + uuid);
		System.out.println(loaded.name + "'s friend: " + loaded.friend.name + ", children: " + loaded.children.get(0).name);
		System.out.println("navigated " + loaded.name + " -[friend]-> " + friend.name);
		db.close();
	}
}
