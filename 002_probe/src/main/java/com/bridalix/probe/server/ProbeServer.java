/*
 * Listens on one TCP port and starts a ConnectionHandler thread for each accepted socket, all
 * sharing one ProbeResources.
 */
package com.bridalix.probe.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class ProbeServer extends Thread
{
	// Stop flag; not read by the accept loop
	private static boolean stopRequested = false;

	private ServerSocket serverSocket;
	private ProbeResources resources;

	/**
	 * Writes the status line, Content-type and Content-length, then the blank line that ends the
	 * header; each header line has a space before its CRLF.
	 */
	protected void writeHeader(String responseCode, String contentType, int length, OutputStream output)
	throws IOException
	{
		String CRLF = "\r\n";
		output.write(new StringBuffer("HTTP/1.1 ").append(responseCode).append(" ").append(CRLF).toString().getBytes());
		output.write(new StringBuffer("Content-type: ").append(contentType).append(" ").append(CRLF).toString().getBytes());
		output.write(new StringBuffer("Content-length: ").append(length).append(" ").append(CRLF).toString().getBytes());
		output.write(CRLF.getBytes());
	}

	public ProbeServer(ProbeResources resources, int port)
	throws IOException
	{
		if (resources != null)
		{
			this.resources = resources;
			// The port is bound here, so a port already in use makes the constructor fail with
			// IOException before the thread starts.
			serverSocket = new ServerSocket(port);
		}
		else
			throw new IllegalArgumentException("probeResources is NULL");
	}

	public void run()
	{
		// The loop has no exit. An accept or setup failure is printed, and the server waits for
		// the next connection.
		for (;;)
		{
			try
			{
				Socket clientSocket = serverSocket.accept();
				BufferedReader input = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
				ConnectionHandler handler = new ConnectionHandler(resources, clientSocket, input);
				handler.start();
			}
			catch (IOException e) { e.printStackTrace(); }
			catch (NullPointerException e) { e.printStackTrace(); }
		}
	}
}
