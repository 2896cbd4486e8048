package com.bridalix.view;

import java.util.EventObject;

/**
 * Tells that the data of a source changed: its type says how, with the column and row concerned
 * (-1 for none).
 */
public class DataEvent extends EventObject {

	private int type;

	private int column;

	private int row;

	public DataEvent(Object source, int type, int column, int row) {
		super(source);
		this.type = type;
		this.column = column;
		this.row = row;
	}

	public int getType() {
		return type;
	}

	public int getColumn() {
		return column;
	}

	public int getRow() {
		return row;
	}
}
