package com.bridalix.view;

/** A table of rows whose cells can be read by position. */
public interface DataSource {

	/** Returns the cell of a row and column, or null. */
	public Object getValue(int row, int column);

	/** Returns the first row position shown. */
	public int getOffset();

	/** Returns the cells of one column for length rows from offset, as a String[]. */
	public Object getRows(int column, int offset, int length);
}
