package com.bridalix.probe.client;

import com.bridalix.view.DataSource;

import java.util.EventObject;

/** An option chosen on a row: the option's command, the row, and the panel it was chosen on. */
public class CommandEvent extends EventObject {

	private String command;

	private int index;

	public CommandEvent(String command, int index, DataSource source) {
		super(source);
		this.command = command;
		this.index = index;
	}

	public String getCommand() {
		return command;
	}

	public int getIndex() {
		return index;
	}

	public DataSource getSource() {
		return (DataSource) source;
	}
}
