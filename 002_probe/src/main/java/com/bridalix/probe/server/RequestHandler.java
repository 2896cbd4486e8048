/*
 * Base for every HTTP handler. handleRequest parses the query part of a request path into a
 * per-thread parameter table, which subclasses read with getParam; writeHeader, readLine, escape
 * and getQueryValue are shared helpers. Subclasses call super.handleRequest first and then read
 * parameters. On a thread that has not run handleRequest on this instance, getParam finds no
 * table.
 */
package com.bridalix.probe.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

public abstract class RequestHandler extends Thread
{
    private ThreadLocal params;																	// each connection thread has its own table
	protected ProbeResources resources;
	
    protected void writeHeader(String responseCode, String contentType, int length, OutputStream output)
	throws IOException
	{
		String CRLF = "\r\n";
		output.write(new StringBuffer("HTTP/1.1 ").append(responseCode).append(" ").append(CRLF).toString().getBytes());
		output.write(new StringBuffer("Content-type: ").append(contentType).append(" ").append(CRLF).toString().getBytes());
		output.write(new StringBuffer("Content-length: ").append(length).append(" ").append(CRLF).toString().getBytes());
		output.write(CRLF.getBytes());
	}

    public RequestHandler(ProbeResources resources)
    {
    	if (resources != null)
    	{
    		this.resources = resources;
    		params = new ThreadLocal();
    	}
    	else
			throw new IllegalArgumentException("probeResources is NULL");
    }
    
    public void handleRequest(String request, BufferedReader input, OutputStream output)
    throws IOException
    {
    	Hashtable params = new Hashtable();															// nothing carries over from the previous request
    	this.params.set(params);
    	// Get 'format' from request
    	String format = getQueryValue(request, "/?format");
    	if (format == null)
    		format = "/";
    	params.put("format", format);																// store format in params
    	// The "user" format stores only "command"; data, key and display are not parsed for it.
    	if (format.equalsIgnoreCase("user"))
    	{
    		String command = getQueryValue(request, "command");
			if (command != null)
				params.put("command", command);
			return;
    	}
    	
		// Get 'data' from request
	   	String data = getQueryValue(request, "data");
	   	if (data != null)
	   		params.put("data", data);
		   	
	   	// Get 'key' from request
	   	String key = getQueryValue(request, "key");
	   	if (key != null)
		   	params.put("key", key);
	   	
	   	// Get 'display' from request
	   	String display = getQueryValue(request, "display");
	   	if (display != null)
		   	params.put("display", display);
		   	
    }
    
	public String readLine(BufferedReader reader)
	{
	    StringBuffer buf = new StringBuffer();
	    int ln = 0;
	    int c = 0;
	    try 
	    {
	        // Stops after one line-end character, so for "a\r\nb" successive calls return "a",
	        // then "" (the lone "\n"), then "b". It also stops when no more input is ready.
	        while (reader.ready() && c != '\n' && c != '\r')
	        {
	            c = reader.read();
	            ln++;
	            if (c != '\n' && c != '\r')										// the line end is not part of the line
	            	buf.append((char)c);
	        }
	    } catch (IOException e) { e.printStackTrace(); }
	    return buf.toString();
	}
	
	protected String getParam(String paramName)
	{
		if (paramName != null)
			return (String)((Hashtable)params.get()).get(paramName);
		return null;
	}
	
	// Request text put back into a page or document is escaped, so it reads as text
	protected static String escape(String text)
	{
		// "&" is replaced first so that the entities added afterwards are not escaped again:
		// "<a&b>" gives "&lt;a&amp;b&gt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	protected static String getQueryValue(String query, String paramName)
	{
		StringTokenizer tokens = new StringTokenizer(query, "&");
		while(tokens.hasMoreTokens()) 
		{
			String token = tokens.nextToken();
			// Matching is by prefix and the first match wins, so "key" also matches "keyboard=1".
			// A token without "=" is returned whole, because indexOf gives -1 and the substring
			// starts at 0.
			if (token.startsWith(paramName))
				return token.substring(token.indexOf("=") + 1).trim();
		}
		return null;
	}
}
