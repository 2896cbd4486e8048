/*
 * Runs the user-administration commands of the "user" format. create, remove and modify send an
 * HTML form from wwwroot, viewonline and viewall list usernames, and resetstatistics clears all
 * statistics for a logged-in client. performCommand writes file answers itself and returns null;
 * for the other commands it returns text, which handleRequest sends under a 200 header.
 */
package com.bridalix.probe.server;

import com.bridalix.probe.auth.UserAccount;
import com.bridalix.probe.auth.UserNotFoundException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

public class UserAdminHandler extends RequestHandler
{
    public UserAdminHandler(ProbeResources resources)
    {
    	super(resources);
    }
	
	private String performCommand(String command, OutputStream output)
	throws IOException, UserNotFoundException
	{
		String response = null;
		// A null or unknown command yields null, and then nothing at all is written to the client.
		if (command == null)
			return null;
		if (command.equalsIgnoreCase("create"))
		{
	    	// sendFile has already written the header and body, so null keeps handleRequest from
	    	// writing a second response.
	    	sendFile("createNewUser.html", output);
            response = null;
	    }
	    else if (command.equalsIgnoreCase("remove"))
	    {
            sendFile("removeUser.html", output);
            response = null;
	    }
	    else if (command.equalsIgnoreCase("modify"))
	    {
            sendFile("modifyUser.html", output);
            response = null;
	    }
	    else if (command.equalsIgnoreCase("viewonline"))
	    {
    		StringBuffer sb = new StringBuffer();
            sb.append("Online users follow...:").append("<br>").append("\n");
            // Each username is followed by "<br>" and a newline under a heading line; an empty set
            // gives only the heading.
            Enumeration e = resources.userManager.manager.getLoggedInUsers().elements();
            while (e.hasMoreElements())
            {
            	sb.append(((UserAccount)e.nextElement()).getUsername()).append("<br>").append("\n");
            }
	    	response = sb.toString();
	    }
	    else if (command.equalsIgnoreCase("viewall"))
	    {
    		StringBuffer sb = new StringBuffer();
            sb.append("Registered users follow...:").append("<br>").append("\n");
            Enumeration e = resources.userManager.manager.getUsers().elements();
            while (e.hasMoreElements())
            {
            	sb.append(((UserAccount)e.nextElement()).getUsername()).append("<br>").append("\n");
            }
	    	response = sb.toString();
	    }
	    else if (command.equalsIgnoreCase("resetstatistics"))
	    {
			// Check credentials: the asking client must be logged in (handlers run on its connection's thread)
			if (resources.userManager.manager.isIpOnline(((ConnectionHandler)Thread.currentThread()).clientAddress))
				resources.statistics.resetAll();
		    // The empty text is returned whether or not the reset ran, so the client gets a 200
		    // with length 0 in both cases.
		    response = "";
	    }
	    return response;
	}

	public void handleRequest(String request, BufferedReader reader, OutputStream output)
	throws IOException
	{
		super.handleRequest(request, reader, output);

        String response = null;
		String command = getParam("command");
		try
		{
			// A UserNotFoundException from performCommand is dropped, and nothing is sent.
			response = performCommand(command, output);
		}
		catch(UserNotFoundException e) { }
		
		// write response if any
		if (response != null)
		{
		   	writeHeader("200 OK", "text/html", response.getBytes().length, output);
		   	output.write(response.getBytes());
		}
	}

	/**
	 * ContentType accepted:
	 * 		HTML, TXT, CLASS, JAR, ZIP, other:
	 */
	private String getContentType(String fileName)
	{
		// Matches suffixes as FileHandler does but covers only html, htm, txt, class, jar and zip;
		// any other name gets application/octet-stream.
		if ((fileName != null) && (fileName.trim().length() > 0))
		{
			fileName = fileName.trim().toLowerCase();
			if (fileName.endsWith(".html") || fileName.endsWith(".htm"))
				return "text/html";
			else if (fileName.endsWith(".txt"))
				return "text/plain";
			else if (fileName.endsWith(".class"))
				return "application/java";
			else if (fileName.endsWith(".jar") || fileName.endsWith(".zip"))
				return "application/zip";
		}
		return "application/octet-stream";
	}
	
	public void sendFile(String fileName, OutputStream output)
	throws IOException
	{
		FileInputStream fis = null;
		try
		{
			System.out.println("File name: " + fileName);
			// Names are relative to the working directory; for example, "createNewUser.html" opens
			// "wwwroot/createNewUser.html".
			fis = new FileInputStream("wwwroot/" + fileName);
			writeHeader("200 OK", getContentType(fileName), fis.available(), output);
			if (fis != null)
			{
		        byte[] data = new byte[1024];
		        int count;
		        while ((count = fis.read(data)) != -1) 
		        {
		          output.write(data, 0, count);
		        }
		        fis.close();
			}
		}
		catch(FileNotFoundException e1) 
		{
			writeHeader("404 Not Found", "application/octet", 0, output);
		}
		catch(IOException e2)
		{
			// Any other IOException, from reading or writing, closes the file and is passed on to
			// the caller.
			fis.close();
			throw e2;
		}
	}
}
