package win.utils;

/**
 * Stand-in for the Windows registry access library (Windows can't be had here):
 * a key or value could not be read.
 */
public class RegistryException extends Exception {

	/** @param message what could not be read */
	public RegistryException(String message) {
		super(message);
	}
}
