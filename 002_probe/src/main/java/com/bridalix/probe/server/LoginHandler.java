/*
 * Handles login, logout and user registration through resources.userManager, keying sessions by
 * client IP. handleAction turns the "action" parameter into "ok" or a 401 answer with a Basic
 * challenge. registerUsers reads form lines from a POST body and adds one account per matching
 * line.
 */
package com.bridalix.probe.server;

import com.bridalix.probe.auth.UserExistsException;
import com.bridalix.probe.auth.UserNotFoundException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

public class LoginHandler extends RequestHandler
{
	public LoginHandler(ProbeResources resources)
	{
		super(resources);
	}
	
	public void handleAction(String clientAddress, String resourcePath, BufferedReader reader, OutputStream output)
	throws IOException
	{
        String response = null;

		String data = processAction(clientAddress, getQueryValue(resourcePath, "action"), reader);
		if (data != null)
		{
			response = data;
			// processAction only returns "401 Unauthorized" or "ok". The first gets a
			// WWW-Authenticate header so the browser asks for credentials, and in both cases the
			// body is that text.
			if (data.startsWith("401"))
			{
	   			writeHeader("401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"probe\"", "text/html", response.length(), output);
			}
			else
			{
		        // Build HTTP header and send response
		   		writeHeader("200 OK", "text/html", response.length(), output);
			}
		   	output.write(response.getBytes());
		}
	}
	
    // clientAddress is the client's IP address
    private String processAction(String clientAddress, String action, BufferedReader reader)
    {
      	// Any action other than logout, including none, is a login check. A client whose IP is
      	// online passes without authenticate, so credentials are read from the reader only when
      	// needed.
      	if ("logout".equalsIgnoreCase(action))
        {
    		try
			{
                System.out.println("*** Logging out user ***");
				// The user is looked up among logged-in users by IP. If there is none, the
				// exception is printed and "ok" is still returned.
				resources.userManager.logout(resources.userManager.manager.getLoggedInUsers().getUserByIp(clientAddress), clientAddress);
			}
			catch (UserNotFoundException e) { e.printStackTrace(); }
    	}
      	else if (!isLoggedIn(clientAddress) && !resources.userManager.authenticate(reader, clientAddress))
      		return "401 Unauthorized";
        return "ok";
    }
    
    public boolean isLoggedIn(String host)
    {
        if (resources.userManager.manager.isIpOnline(host))
            return true;
        return false;
    }
    
    public boolean registerUsers(BufferedReader reader)
    {
        if (reader == null)
        	return false;
        try
		{
            // Reads only input that is already buffered. Body lines that don't start with
            // "realname", such as headers, are skipped.
            while (reader.ready())
            {
                String line = readLine(reader);
                if (line.startsWith("realname"))
                {
                    String realname = null;
                    String username = null;
                    String password = null;
                    // For example, "realname=Ann&username=ann&password=pw" adds ("Ann", "ann",
                    // "pw"). Values are used as written, and a value containing '=' keeps only its
                    // first part.
                    StringTokenizer tokens = new StringTokenizer(line, "&");
                    while(tokens.hasMoreTokens())
                    {
                        String s = null;
                        StringTokenizer pairTokens = new StringTokenizer(tokens.nextToken(), "=");
                        if (pairTokens.hasMoreTokens())
                        {
                            s = pairTokens.nextToken();
                            String value = pairTokens.hasMoreTokens() ? pairTokens.nextToken() : null;
                            if (s.equalsIgnoreCase("realname"))
                                realname = value;
                            else if (s.equalsIgnoreCase("username"))
                                username = value;
                            else if (s.equalsIgnoreCase("password"))
                            {
                                password = value;
                                // A "password" key with no value ends the whole body at once with
                                // false; users from earlier lines stay added.
                                if (password == null)
                                    return false;
                            }
                        }
                    }
                    // username and password must both be present, while realname may stay null.
                    if ((username == null) || (password == null))
                        return false;
                    try
					{
                        // A username that is already taken raises UserExistsException, which stops
                        // registration with false.
                        resources.userManager.manager.addUser(realname, username, password);
					}
					catch (UserExistsException e) { e.printStackTrace(); return false; }
                }
            }
		}
        catch (IOException e) { e.printStackTrace(); }
        // Also returns true when the body has no "realname" line or when reading fails with an
        // IOException.
        return true;
    }
}
