package any.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for the collector framework's parser of script output (the framework can't
 * be had here). "[name]" starts a stanza (a Node), "key = value" lines are its
 * properties, keys in lower case and values trimmed; blank lines are skipped and any
 * other line is a ParseException.
 */
public class PropertiesRuntimeParser {

	private ScriptRuntime script;
	private ArrayList nodes = new ArrayList();

	/** @param script the script whose output is parsed */
	public PropertiesRuntimeParser(ScriptRuntime script) {
		this.script = script;
	}

	/**
	 * Runs the script and parses what it prints. A script that cannot be started is
	 * logged and leaves the ScriptRuntime not cleanly finished.
	 * @throws ParseException where a line is neither a stanza, a property nor blank
	 */
	public void runAndParse() throws ParseException {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(script.start().getInputStream()));
			Node node = null;
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.length() == 0) {
					continue;
				} else if (line.startsWith("[") && line.endsWith("]")) {
					node = new Node(line.substring(1, line.length() - 1));
					nodes.add(node);
				} else if (node != null && eq > 0) {
					node.properties.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
				} else {
					throw new ParseException("Cannot parse line: " + line);
				}
			}
			script.waitFor();
		} catch (IOException e) {
			Logger.getInstance().error("Cannot run script: " + e);
		}
	}

	/**
	 * @param name a stanza's name
	 * @return the stanzas with that name, in the order printed
	 */
	public ArrayList getNodesWithName(String name) {
		ArrayList found = new ArrayList();
		for (int i = 0; i < nodes.size(); i++) {
			if (((Node) nodes.get(i)).name.equals(name)) {
				found.add(nodes.get(i));
			}
		}
		return found;
	}

	/** A stanza of the output: its name and its properties. */
	public static class Node {

		private String name;
		private HashMap properties = new HashMap();

		/** @param name the stanza's name */
		Node(String name) {
			this.name = name;
		}

		/**
		 * @param key a property's key, in lower case
		 * @return its value, or null
		 */
		public String getProperty(String key) {
			return (String) properties.get(key);
		}
	}
}
