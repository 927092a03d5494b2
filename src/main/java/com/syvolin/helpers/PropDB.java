/*
 * Keeps settings as a tree: load turns each tab-indented "name=value" line into a Node under the
 * nearest shallower line, and save writes the tree back in the same form to the path that load
 * remembered. Callers reach values through Node.get, which adds a missing child with a default, so
 * reading a setting also puts it into the next save. The root node itself is never written; its
 * children are the unindented lines.
 */
package com.syvolin.helpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A tree of named values in a text file: a node a line, "name=value", children one tab deeper
 * than their parent.
 */
public class PropDB {

	private Node root;
	/**
	 * Set only by load, so load must run before save.
	 */
	private String path;

	public PropDB() {
		clear();
	}

	public Node getRoot() {
		return root;
	}

	public void clear() {
		root = new Node("", "");
	}

	/**
	 * The path is kept for save() even when loading fails.
	 */
	public boolean load(String path) {
		this.path = path;
		String[] lines = Misc.loadFileAsStringArray(path);
		if(lines == null) {
			return false;
		}
		// The old tree is replaced only after the file has been read, so a missing file leaves
		// what was already in memory.
		clear();
		// parents.get(d) is the last node added at depth d; entry 0 is the root, whose children
		// are the unindented lines.
		List<Node> parents = new ArrayList<Node>();
		parents.add(root);
		for(String line : lines) {
			int depth = 0;
			while(depth < line.length() && line.charAt(depth) == '\t') {
				depth++;
			}
			// Lines without '=' are skipped entirely, so lines indented under them attach to the
			// last accepted node instead.
			int eq = line.indexOf('=');
			if(eq == -1) {
				continue;
			}
			// An indent deeper than one level past the last node is clamped: three tabs after a
			// top-level node make a child of it, and its name keeps the two extra tabs because
			// substring starts at the clamped depth.
			depth = Math.min(depth, parents.size() - 1);
			// The name ends at the first '=', so values may contain '=' and names cannot: "a=b=c"
			// gives name a and value "b=c".
			Node node = new Node(line.substring(depth, eq), line.substring(eq + 1));
			parents.get(depth).nodes.add(node);
			// Drops the deeper entries so that the new node is the only parent at depth + 1.
			while(parents.size() > depth + 1) {
				parents.remove(parents.size() - 1);
			}
			parents.add(node);
		}
		return true;
	}

	public void save() {
		// Rewrites the whole file in UTF-8, the same encoding loadFileAsStringArray reads.
		try(PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8))) {
			for(Node node : root.nodes) {
				node.write(pw, "");
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds children in nodes in file order; get searches them in that order and returns the first
	 * name match, so a later duplicate name from a file cannot be reached through get.
	 */
	public static class Node {

		public List<Node> nodes = new ArrayList<Node>();
		private String name;
		private String value;

		private Node(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		/**
		 * The child of that name, made when missing.
		 */
		public Node get(String name) {
			return get(name, "");
		}

		/**
		 * The child of that name, made with the default value when missing.
		 */
		public Node get(String name, String def) {
			for(Node node : nodes) {
				if(node.name.equals(name)) {
					return node;
				}
			}
			Node node = new Node(name, def);
			nodes.add(node);
			return node;
		}

		public Node get(String name, int def) {
			return get(name, String.valueOf(def));
		}

		public Node get(String name, long def) {
			return get(name, String.valueOf(def));
		}

		public Node get(String name, boolean def) {
			return get(name, String.valueOf(def));
		}

		public void setValue(String value) {
			// Line breaks become spaces because each value must fit on one line of the file;
			// otherwise load would read the rest as new lines.
			this.value = value.replace('\n', ' ').replace('\r', ' ');
		}

		public void setValue(int value) {
			setValue(String.valueOf(value));
		}

		public void setValue(long value) {
			setValue(String.valueOf(value));
		}

		public void setValue(boolean value) {
			setValue(String.valueOf(value));
		}

		public String getAsString() {
			return value;
		}

		public int getAsInt() {
			return Misc.getAsInt(value);
		}

		public long getAsLong() {
			try {
				return Long.parseLong(value.trim());
			} catch(NumberFormatException e) {
				// Empty or unparsable values read as 0, like getAsInt.
				return 0;
			}
		}

		public boolean getAsBoolean() {
			// Only "true", in any case, gives true; everything else gives false.
			return Boolean.parseBoolean(value.trim());
		}

		private void write(PrintWriter pw, String indent) {
			pw.println(indent + name + "=" + value);
			for(Node node : nodes) {
				node.write(pw, indent + "\t");
			}
		}
	}

}
