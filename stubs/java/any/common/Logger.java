package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

/**
 * Stand-in for the collector framework's logger (the framework can't be had here).
 * It keeps no log file: once setAppendToStdout(true) is called, lines go to standard
 * output, debug lines only where the system property logger.debug is true.
 */
public class Logger {

	private static Logger instance;
	private static boolean appendToStdout = false;
	private Object owner;

	/**
	 * Creates the run's logger; getInstance() returns it from then on.
	 * @param owner the collector that logs
	 */
	public Logger(Object owner) {
		this.owner = owner;
		instance = this;
	}

	/** @return the run's logger */
	public static Logger getInstance() {
		if (instance == null) {
			instance = new Logger(null);
		}
		return instance;
	}

	/** @param append whether lines go to standard output */
	public void setAppendToStdout(boolean append) {
		appendToStdout = append;
	}

	/** @param o the debug line */
	public void debug(Object o) {
		if (Boolean.getBoolean("logger.debug")) {
			write("DEBUG", o);
		}
	}

	/** @param o the info line */
	public void info(Object o) {
		write("INFO", o);
	}

	/** @param o the warning */
	public void warn(Object o) {
		write("WARN", o);
	}

	/** @param o the error */
	public void error(Object o) {
		write("ERROR", o);
	}

	/** Logs the collector, its release and the parameter values it was handed. */
	public void logCollectorEntryInformation() {
		CollectorV2 collector = (CollectorV2) owner;
		info("Collector " + collector.getClass().getName() + " release " + collector.getReleaseNumber()
				+ " parameters " + collector.getParameterValues());
	}

	/** @param msgs the messages returned, each logged with its row count */
	public void logResultMessages(Message[] msgs) {
		for (int i = 0; i < msgs.length; i++) {
			info("Table " + msgs[i].getTableName() + ": " + msgs[i].getDataVector().size() + " rows");
		}
	}

	// writes one line where the log goes
	private void write(String level, Object o) {
		if (appendToStdout) {
			System.out.println(level + " " + o);
		}
	}
}
