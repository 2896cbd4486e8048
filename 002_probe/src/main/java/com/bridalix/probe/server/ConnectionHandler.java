/*
 * Serves one client connection on its own thread. run reads the first request line, and
 * handleRequest splits it into method and path, then passes the work to a handler found through
 * ProbeResources. For GET, the path's parameters are parsed first so that the "format" value can
 * pick the handler. For POST, the "/?manager" value names a registered resource whose
 * registerUsers reads the rest of the stream. After that one request the output and socket are
 * closed, so each connection carries a single request.
 */
package com.bridalix.probe.server;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

public class ConnectionHandler extends RequestHandler
{      
    private Socket socket;
    /**
     * Package-visible so that handlers running on this thread can check the client's login state
     * by its IP address.
     */
    String clientAddress;
    private BufferedReader reader;
    private OutputStream output;
    
    BufferedInputStream input;
    
	public ConnectionHandler(ProbeResources resources, Socket socket, BufferedReader reader)
	throws IOException
	{
		super(resources);
		this.socket = socket;
        if (this.socket != null)
        	clientAddress = this.socket.getInetAddress().getHostAddress().toString();
		this.reader = reader;
		output = socket.getOutputStream();
	}

	public void handleRequest(String request, BufferedReader reader, OutputStream output)
	throws IOException
	{
     	// A line such as "GET /?format=data&data=ip HTTP/1.1" yields the method, then the path;
     	// the protocol token is never read.
     	StringTokenizer tokenizer = new StringTokenizer(request);
     	String httpMethod = tokenizer.nextToken().trim();
     	if (httpMethod.equals("GET") && (tokenizer.hasMoreTokens()))
     	{
     		String resourcePath = tokenizer.nextToken();
			// Fills this thread's parameter table, which getParam needs before it can answer.
			super.handleRequest(resourcePath, reader, output);

            // Get requested handler from params
            String format = getParam("format");
            RequestHandler handler = resources.getHandler(format);
            // Only the login handler gets the client IP, since sessions are keyed by it.
            if (handler instanceof LoginHandler)
            	((LoginHandler)handler).handleAction(clientAddress, resourcePath, reader, output);
            else if (handler != null)
            	handler.handleRequest(resourcePath, reader, output);
            else
       			writeHeader("400 Bad Request\nformat: " + format + " not supported", "application/octet", 0, output);
        }
     	else if (httpMethod.equals("POST") && (tokenizer.hasMoreTokens()))
     	{
     		String resourcePath = tokenizer.nextToken();
     		// For example, "/?manager=users" yields "users"; a missing or unregistered name gets a
     		// 400 answer.
     		String resourceID = getQueryValue(resourcePath, "/?manager");
     		Object attribute = resources.getAttribute(resourceID);
     		if (attribute == null)
       			writeHeader("400 Bad Request\nformat: " + resourcePath + " not supported", "application/octet", 0, output);
     		else
     			writeHeader(((LoginHandler)attribute).registerUsers(reader) ? "200 OK" : "400 Bad Request", "text/html", 0, output);
     	}
     	else if (!tokenizer.hasMoreTokens())
     		writeHeader("400 Bad Request" + "\n" + "no resource is specified", "application/octet", 0, output);  
     	else 
     	{
       		writeHeader("501 Not Implemented", "application/octet", 0, output);  
       	}
	}

	public void run()
	{
		try 
		{
			String request = reader.readLine();
            // Blank lines and the literal text "CRLF" get no answer, but the connection is still
            // closed below.
            if (request != null && request.trim().length() != 0 && !request.equals("CRLF"))
            	handleRequest(request, reader, output);
		}
		catch (IOException e) { e.printStackTrace(); }
		catch (NullPointerException e) { e.printStackTrace(); }
		
		try
		{
			output.close();
			socket.close();
		}
		catch (IOException e) { e.printStackTrace(); }
	}
}
