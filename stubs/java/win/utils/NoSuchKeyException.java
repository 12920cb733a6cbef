package win.utils;

/**
 * Stand-in for the Windows registry access library (Windows can't be had here):
 * a key does not exist.
 */
public class NoSuchKeyException extends RegistryException {

	/** @param key the key that does not exist */
	public NoSuchKeyException(String key) {
		super("No such registry key: " + key);
	}
}
