package any.common;

/**
 * Stand-in for the collector framework's parse error (the framework can't be had here):
 * a script printed a line that PropertiesRuntimeParser cannot read.
 */
public class ParseException extends Exception {

	/** @param message what could not be read */
	public ParseException(String message) {
		super(message);
	}
}
