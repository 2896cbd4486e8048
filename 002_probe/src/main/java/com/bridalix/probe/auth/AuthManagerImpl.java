package com.bridalix.probe.auth;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class AuthManagerImpl implements UserManager
{
    protected int maxUsers = 5; 
    
    //logged in users
    protected UserList loggedInUsers;
    protected UserList users;

    public AuthManagerImpl()
    {
    	users = new DefaultUserList();
    	loggedInUsers = new LoggedInUserList();
    	
    	init();
    }
    
    public UserList getUsers()
    {
    	return users;
    }
    
    public boolean logout(String userName, String ip) throws UserNotFoundException, NoSuchElementException
    {
    	UserAccount u = loggedInUsers.findByUserAndIp(userName, ip);
    	if(u == null)
    	{
    	    throw new UserNotFoundException("**Could not logout user**");
    	}
    	else
    	{
       		loggedInUsers.removeUser(u);
    		return true;
    	}
    }
    
    public UserList loadUsers(InputStream usersFile)
    {
    	return null;  //not implemented, always null.
    }

    
    public UserList getLoggedInUsers()
	{
		return loggedInUsers;
	}

    
	public boolean isLoggedIn(String userName, String ip)
	{
		Enumeration e = loggedInUsers.elements();
		UserAccount user = null;
		while(e.hasMoreElements())
		{
			user = (UserAccount)e.nextElement();
			if(user.matchesUserAndIp(userName, ip))
				return true;
		}
		return false;
	}

	//Tells whether the user is logged in from any IP address
	public boolean isLoggedIn(String userName)
	{
		return loggedInUsers.findByUsername(userName) != null;
	}

    /**
     * Tells whether a logged in user has the given IP address.
     * 
     * @param ipAddress IP address of user
     * @return True if the IP address is on-line, else False
     */
	public boolean isIpOnline(String ipAddress)
	{
		/*
		 * Initialize variables
		 */
		UserAccount u = null;

		System.out.println("Checking whether the following IP is online: " + ipAddress);
		
		/*
		 * Try to find the requested IP address 
		 */
    		Enumeration elements = loggedInUsers.elements();
    		System.out.println("The following IP are online:");
    		//test if the ip is not taken 
    		while(elements.hasMoreElements())
        	{
        		u = (UserAccount)elements.nextElement();
        		System.out.println(u.getIp());
        		if(u.hasIp(ipAddress))
        		{
        			return true;
        		}
        	}
		
		System.out.println("The following IP is NOT online: " + ipAddress);

		/*
		 * Return False to signal that the IP isn't online
		 */
    		return false;
	}
	
	public void addUser(String group, String userName, String password) 
		throws UserExistsException
	{
		UserAccount u = new UserAccount(group, userName, password);
		users.addUser(u);
	}
	
	public void removeUser(String userName) throws UserNotFoundException
	{
		UserAccount u = users.findByUsername(userName);
		if(u == null)
			throw new UserNotFoundException("User: \"" + userName + "\"" + " doesn't exist");
			users.removeUser(u);
	}
	
	//create default users;
	public void init()
	{
		try
		{
			addUser("test", "test", "test");
		}
		catch (UserExistsException e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * Adds the user to the logged in users if the user's user name and 
	 * password match any object in the list of UserAccount objects.
	 * 
	 * @param userName username of user
	 * @param password password of user
	 * @param ip IP address of user
	 * @return boolean True if user was successfully added to the login database
	 * @throws UserNotFoundException if user name and password were not found.
	 * @throws UserExistsException if the IP address or the user is already online.
	 */
	public boolean login(String userName, String password, String ip) 
	throws UserNotFoundException, UserExistsException
	{
		/*
		 * Initialize variables
		 */
		UserAccount u = null;
		
		/*
		 * Try to find the inputted user
		 */
		u = users.findByUserAndIp(userName, password);				

		/*
		 * If the user wasn't found it throws an 
		 * exception signalling that no user with
		 * that user name and password exist
		 */
		if(u == null)
		{
    		    throw new UserNotFoundException("**User authorization failed**");
		}
		
		/*
		 * If the user exists, it will check if the
		 * IP address or the user is already online.
		 */
		if(isIpOnline(ip) || isLoggedIn(userName))
		{
		    throw new UserExistsException("**User is already logged in**");
		}
		
		else
		{
	        //store IP address in object
	        u.setIp(ip);
	        
			//(owning object) adds object to loggedInUsers
	        loggedInUsers.addUser(u);
	        return true;
		}		
	}				
}
