package win.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Stand-in for the Windows registry access library (Windows can't be had here): a key
 * of the registry export (.reg text, UTF-8) that the system property registry.export
 * names. Key and value names match whatever their case, as in Windows.
 */
public class RegistryKey {

	private String path;
	// the export last read: its path, modification time and parsed keys
	private static String readPath;
	private static long readModified;
	private static TreeMap readKeys;

	/** @param fullPath the key's path, such as HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft */
	public RegistryKey(String fullPath) {
		path = fullPath;
	}

	/** @return the last part of the key's path */
	public String getName() {
		return path.substring(path.lastIndexOf('\\') + 1);
	}

	/**
	 * @return the key's direct subkeys, as RegistryKey, in alphabetical order
	 * @throws RegistryException where the key does not exist or the export cannot be read
	 */
	public Enumeration getSubKeys() throws RegistryException {
		String prefix = path.toLowerCase() + "\\";
		Vector subKeys = new Vector();
		HashSet seen = new HashSet();
		boolean exists = false;
		for (Iterator i = read().entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String lower = (String) entry.getKey();
			String original = (String) ((HashMap) entry.getValue()).get(null);
			exists |= lower.equals(path.toLowerCase()) || lower.startsWith(prefix);
			if (lower.startsWith(prefix)) {
				int end = original.indexOf('\\', prefix.length());
				String child = end < 0 ? original : original.substring(0, end);
				if (seen.add(child.toLowerCase())) {
					subKeys.add(new RegistryKey(child));
				}
			}
		}
		if (!exists) {
			throw new NoSuchKeyException(path);
		}
		return subKeys.elements();
	}

	/**
	 * @param name the value's name
	 * @return the value
	 * @throws RegistryException where the key or the value does not exist
	 */
	public RegistryValue getValue(String name) throws RegistryException {
		HashMap values = (HashMap) read().get(path.toLowerCase());
		if (values == null) {
			throw new NoSuchKeyException(path);
		}
		String data = (String) values.get(name.toLowerCase());
		if (data == null) {
			throw new RegistryException("No value " + name + " in " + path);
		}
		return new RegistryValue(data);
	}

	/**
	 * Reads the export: lower-case key path to its values (lower-case name to data), the
	 * key's own path under null.
	 */
	private static synchronized TreeMap read() throws RegistryException {
		String file = System.getProperty("registry.export", "registry.reg");
		long modified = new File(file).lastModified();
		if (file.equals(readPath) && modified == readModified) {
			return readKeys;
		}
		List lines;
		try {
			lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RegistryException("Cannot read the registry export: " + e);
		}
		TreeMap keys = new TreeMap();
		HashMap values = null;
		for (int i = 0; i < lines.size(); i++) {
			String line = ((String) lines.get(i)).trim();
			while (line.endsWith(",\\") && i + 1 < lines.size()) {
				line = line.substring(0, line.length() - 1) + ((String) lines.get(++i)).trim();
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				String key = line.substring(1, line.length() - 1);
				values = new HashMap();
				values.put(null, key);
				keys.put(key.toLowerCase(), values);
			} else if (line.startsWith("\"") && values != null) {
				int eq = line.indexOf("\"=") + 1;
				String name = unescape(line.substring(1, eq - 1));
				String data = decode(line.substring(eq + 1));
				if (data != null) {
					values.put(name.toLowerCase(), data);
				}
			}
		}
		readPath = file;
		readModified = modified;
		readKeys = keys;
		return keys;
	}

	/** Turns the data of a .reg line into text: "text", dword:hex or hex(7):bytes. */
	private static String decode(String data) {
		if (data.startsWith("\"")) {
			return unescape(data.substring(1, data.length() - 1));
		} else if (data.startsWith("dword:")) {
			return "0x" + data.substring(6);
		} else if (data.startsWith("hex(7):")) {
			String[] hex = data.substring(7).split(",");
			byte[] bytes = new byte[hex.length];
			for (int i = 0; i < hex.length; i++) {
				bytes[i] = (byte) Integer.parseInt(hex[i], 16);
			}
			String text = new String(bytes, StandardCharsets.UTF_16LE);
			StringBuffer joined = new StringBuffer();
			String[] strings = text.split("\0");
			for (int i = 0; i < strings.length; i++) {
				joined.append(i > 0 ? ";" : "").append(strings[i]);
			}
			return joined.toString();
		}
		return null;
	}

	/** Undoes the .reg escapes \\ and \". */
	private static String unescape(String s) {
		return s.replace("\\\\", "\0").replace("\\\"", "\"").replace('\0', '\\');
	}
}
