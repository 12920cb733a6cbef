package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.text.MessageFormat;

/**
 * Stand-in for the collector framework's exception (the framework can't be had here):
 * a catalog message id and its text, returned to the host as an ERROR message whose
 * row holds the id and the formatted text.
 */
public class CollectorException extends Exception {

	private String id;

	/**
	 * @param id the message id
	 * @param catalog the message catalog
	 * @param defaultText the text, with {n} placeholders
	 * @param args the placeholders' values
	 */
	public CollectorException(String id, String catalog, String defaultText, Object[] args) {
		super(MessageFormat.format(defaultText, args));
		this.id = id;
	}

	/**
	 * @param id the message id
	 * @param defaultText the text, with {n} placeholders
	 * @param args the placeholders' values
	 * @param cause what went wrong
	 */
	public CollectorException(String id, String defaultText, Object[] args, Throwable cause) {
		super(MessageFormat.format(defaultText, args), cause);
		this.id = id;
	}

	/**
	 * @param collector the collector that failed
	 * @return the messages that tell the host of this failure
	 */
	public Message[] getErrorMessages(CollectorV2 collector) {
		Message msg = new Message("ERROR");
		msg.getDataVector().addElement(new String[] {"ID", "MESSAGE"});
		msg.getDataVector().addElement(new Object[] {id, getMessage()});
		return new Message[] {msg};
	}

	/**
	 * @param collector the collector that failed
	 * @param e an exception that it did not handle
	 * @return the messages that tell the host of this failure
	 */
	public static Message[] createErrorMessagesFromException(CollectorV2 collector, Exception e) {
		return new CollectorException("HCVHC0000E",
				"The {0} collector encountered an exception in the {1} method.The following exception was not handled: {2}",
				new Object[] {collector.getClass().getName(), "executeV2()", e.toString()}, e)
				.getErrorMessages(collector);
	}
}
