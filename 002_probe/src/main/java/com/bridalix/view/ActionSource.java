package com.bridalix.view;

/** Gives named parameters to the components it holds. */
public interface ActionSource {

	/** Returns the value of the named parameter, or null. */
	public String getParameter(String name);
}
