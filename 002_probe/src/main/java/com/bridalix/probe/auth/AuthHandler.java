package com.bridalix.probe.auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class AuthHandler
{
	public AuthManagerImpl manager = new AuthManagerImpl();
	
	public String readAuthorization(BufferedReader in)
	{
		if(in == null)
			return null;
		
		String s = null;
        String response = null;
		try
		{
	        while ( ( s = in.readLine() ) != null )
	        {
	            if ( s.length() == 0 )
	                break;
	            if(s.startsWith("Authorization"))
	            {
	                StringTokenizer token = new StringTokenizer(s);
	                token.nextToken();
	                token.nextToken();
	                response = token.nextToken();
	            }
	        }
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(NoSuchElementException e) //an Authorization line without credentials
		{
			e.printStackTrace();
		}
		return response;
	}
	
    //Logs the user out; succeeds only if a matching user is logged in
    public boolean logout(String userName, String ip)
    throws UserNotFoundException, NoSuchElementException
    {
    	return manager.logout(userName, ip);
    }
    
    /**
     * Reads the request from the browser until a CR or LF
     * is reached or end of stream.
     * 
     * @param in Requires a BufferedReader 
     * @return All characters found in between the beginning and the point where a
     *         CR or LF is reached, or nothing when end of stream is reached before
     *         a CR or LF is detected.
     */
    public String readLine(BufferedReader in)
    {
    	StringBuffer strBuff = new StringBuffer();
    	int ch = 0;
    	int index = 0;
    	
    	try
    	{
    	while(((ch = in.read()) != -1) && (ch != 10) && (ch != 13))
    	{
    	    index++;
    	    strBuff.append((char)ch); //Convert the integer to a character before adding it to the string
    	}
    	}
    	catch(IOException e)
    	{
    		e.printStackTrace();
    	}
    	
    	return ch == -1 ? "" : strBuff.toString();
    }
    
    public boolean authenticate(BufferedReader in, String ip) 
    {
    	if(in == null || ip == null)
    		return false;
    	boolean userIsAllowed = false;
    	String authorization = readAuthorization(in); //read authorization line
		
		//decode base64 encoded user name and password
		String decodedUserAndPassw = new Base64Decoder().decode(authorization);

		if (decodedUserAndPassw != null)
		{
			// decodedString contains the userName followed by a colon 
			//followed by the password
			StringTokenizer st = new StringTokenizer(decodedUserAndPassw, ":");
			
 			//load user name and password
			String userName = null;
			String password = null;

			try
			{
				userName = st.nextToken();
				password = st.nextToken("").substring(1); //the rest after the colon, which may hold colons
				userIsAllowed = manager.login(userName, password, ip);
			}
			catch (UserExistsException e)
			{
				e.printStackTrace();
			}
			catch (UserNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchElementException e) //no colon and password
			{
				e.printStackTrace();
			}
		}
		return userIsAllowed;
    }
    
    public void skipRequest(BufferedReader in)
    {
    }
    
    public void reset()
    {
    	manager.init();
    }
}
