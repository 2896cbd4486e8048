package com.bridalix.probe.server;

import com.bridalix.probe.auth.AuthHandler;
import com.bridalix.probe.stats.StatisticsReport;
import com.bridalix.probe.stats.StatsTables;

import java.util.Hashtable;

public class ProbeResources
{
	public static final String appName = "Network Probe";
	public static final String version = "0.2";

	public StatsTables statistics;																// Interface to the probe statistics
	
	public static long dataTimestamp = 0;														// Compared against timestamps of applet data requests

	public StatisticsReport dataProvider;
	public AuthHandler userManager;	

	private Hashtable handlers;																	// Registered HTTP request handlers
	private Hashtable attributes;																// Registered manageable resources

	public ProbeResources()
	{
		handlers = new Hashtable();
		attributes = new Hashtable();
	}
	
	/**
	 * Registers a sub-handler for a request format.
	 * @param type the request format.
	 * @param handler the HTTP request handler.
	 */
	public void registerHandler(String type, RequestHandler handler)
	{
		if (type != null)
			handlers.put(type, handler);
	}

	/**
	 * Returns a previously registered HTTP request handler.
	 * @param type the request format.
	 * @return the HTTP request handler.
	 */
	public RequestHandler getHandler(String type)
	{
		if (type != null)
			return (RequestHandler)handlers.get(type);
		return null;
	}

	/**
	 * Register an application resource.
	 * @param name the identifier for the resource.
	 * @param resource the resource.
	 */
	public void setAttribute(String name, Object resource)
	{
		if (name != null)
			attributes.put(name, resource);
	}
	
	/**
	 * Returns a previously registered resource.
	 * @param name the identifier for the resource.
	 * @return the resource or <code>null</code> if unregistered.
	 */
	public Object getAttribute(String name)
	{
		if (name != null)
			return attributes.get(name);
		return null;
	}
}
