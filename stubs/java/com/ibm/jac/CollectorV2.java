package com.ibm.jac;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the host's collector API (the host can't be had here): the abstract base
 * of collectors. It holds the parameter values its host hands it and writes the traces
 * and messages a collector logs to standard error.
 */
public abstract class CollectorV2 {

	// parameter name to Vector of String values, as handed in by the host
	private Hashtable parameterValues = new Hashtable();

	/** @return the platforms the collector runs on */
	public abstract String[] getCompatibleOS();

	/** @return the collector's release number */
	public abstract int getReleaseNumber();

	/** @return what the collector returns */
	public abstract String getDescription();

	/** @return the names of the collector's parameters */
	public abstract Vector getParameters();

	/** @return the tables the collector fills */
	public abstract CollectorTable[] getTables();

	/** @return one message per table, or error messages */
	public abstract Message[] executeV2();

	/**
	 * Called by the host before executeV2().
	 * @param values parameter name to Vector of String values
	 */
	public void setParameterValues(Hashtable values) {
		parameterValues = values;
	}

	/** @return parameter name to Vector of String values */
	public Hashtable getParameterValues() {
		return parameterValues;
	}

	/**
	 * Logs the stack trace of a throwable.
	 * @param t the throwable
	 * @param className the class that caught it
	 * @param method the method that caught it
	 */
	public void stackTrace(Throwable t, String className, String method) {
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		System.err.println(className + "." + method + ": " + trace);
	}

	/**
	 * Logs a catalog message in its default text.
	 * @param id the message id
	 * @param catalog the message catalog
	 * @param defaultText the text, with {n} placeholders
	 * @param args the placeholders' values
	 */
	public void logMessage(String id, String catalog, String defaultText, Object[] args) {
		System.err.println(id + " " + MessageFormat.format(defaultText, args));
	}

	/** A table that the collector fills: a name and its columns. */
	public static class CollectorTable {

		private String name;
		private Vector columns = new Vector();

		/** @param name the table's name */
		public CollectorTable(String name) {
			this.name = name;
		}

		/** @return the table's name */
		public String getName() {
			return name;
		}

		/** @param column the column to append */
		public void addColumn(Column column) {
			columns.addElement(column);
		}

		/** @return the columns, in order */
		public Vector getColumns() {
			return columns;
		}

		/** A column of a table: its name, java.sql.Types type, size and constraint. */
		public static class Column {

			private String name;
			private int type;
			private int size;
			private String constraint;

			/**
			 * @param name the column's name
			 * @param type its java.sql.Types type
			 * @param size its size, 0 where the type has none
			 */
			public Column(String name, int type, int size) {
				this(name, type, size, null);
			}

			/**
			 * @param name the column's name
			 * @param type its java.sql.Types type
			 * @param size its size, 0 where the type has none
			 * @param constraint such as "not null"
			 */
			public Column(String name, int type, int size, String constraint) {
				this.name = name;
				this.type = type;
				this.size = size;
				this.constraint = constraint;
			}

			/** @return the column's name */
			public String getName() {
				return name;
			}

			/** @return the column as the host prints it */
			public String toString() {
				return name + " " + type + "(" + size + ")" + (constraint == null ? "" : " " + constraint);
			}
		}
	}
}
