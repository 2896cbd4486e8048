package com.bridalix.probe.client;

/** Receives the options chosen on a panel's rows. */
public interface CommandSource {

	/** Invoked when an option is chosen on a row of a panel. */
	public void onCommand(CommandEvent event);
}
