package com.bridalix.view;

import java.util.EventObject;

/** Tells that a tab was activated (0), deactivated (1) or refreshed (2); the command is its title. */
public class RefreshEvent extends EventObject {

	private int type;

	private String command;

	public RefreshEvent(Object source, int type, String command) {
		super(source);
		this.type = type;
		this.command = command;
	}

	public int getType() {
		return type;
	}

	public String getCommand() {
		return command;
	}
}
