package com.ibm.jac;

import java.util.Vector;

/**
 * Stand-in for the host's message (the host can't be had here): the rows a collector
 * returns for one table, the first row holding the column names.
 */
public class Message {

	private String tableName;
	private Vector data = new Vector();

	/** @param tableName the table the rows belong to */
	public Message(String tableName) {
		this.tableName = tableName;
	}

	/** @return the table the rows belong to */
	public String getTableName() {
		return tableName;
	}

	/** @return the rows, each an array of column values */
	public Vector getDataVector() {
		return data;
	}
}
