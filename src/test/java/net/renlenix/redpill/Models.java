/*
 * Plain classes the tests save and load as object nodes, plus one wrapper over NodeContainer and
 * one over RelationContainer. Their fields cover the mapping cases the tests check: object links
 * and lists, inherited fields, a JavaFX property, a boxed number that may be null, a string array
 * read as labels, and static and transient fields.
 */
package net.renlenix.redpill;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import net.renlenix.redpill.content.Node;
import net.renlenix.redpill.content.Relationship;
import net.renlenix.redpill.exceptions.DatabaseException;
import net.renlenix.redpill.internal.RelationManager;

/**
 * Classes the tests save and load.
 */
public class Models
{
	public static class Person
	{
		/**
		 * The mapping tests expect this public Node field to be filled on load.
		 */
		public Node node;
		String name;
		int age;
		Person friend;
		List<Person> children = new LinkedList<>();

		Person()
		{
		}

		Person(String name)
		{
			this.name = name;
		}
	}

	public static class Employee extends Person
	{
		String company;
	}

	public static class Friendship
	{
		String since;
	}

	public static class Song
	{
		StringProperty title = new SimpleStringProperty();
	}

	public static class Single extends Song
	{
	}

	public static class Score
	{
		Integer points;
		String name;
	}

	public static class Tagged
	{
		/**
		 * The saved node is expected to carry these values as labels, so the object is found under
		 * either one.
		 */
		String[] labels = {"Red", "Big"};
		String name = "tagged";
	}

	public static class Secret
	{
		static String shared = "class value";
		/**
		 * Neither the static nor the transient field is expected to be saved, or filled on load.
		 */
		transient String temp;
		String name;
	}

	public static class Box extends NodeContainer
	{
		public Box(DatabaseManager base, Node node) throws DatabaseException
		{
			super(base, node);
		}

		public Box(DatabaseManager base, Map<String, Object> properties) throws DatabaseException
		{
			super(base, properties);
		}

		/**
		 * Takes name and value pairs; NodeContainerTest shows that a pair whose name is not text
		 * is dropped.
		 */
		public Box(DatabaseManager base, Object... args) throws DatabaseException
		{
			super(base, args);
		}
	}

	public static class Link extends RelationContainer
	{
		public Link(RelationManager base, Relationship relation) throws DatabaseException
		{
			super(base, relation);
		}
	}
}
