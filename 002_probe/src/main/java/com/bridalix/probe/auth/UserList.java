package com.bridalix.probe.auth;

import java.util.Enumeration;
import java.util.Vector;

public abstract class UserList extends Vector
{
	//returns a user based on the username, null if it doesn't exist.
	public UserAccount findByUsername(String username)
	{
		Enumeration e = elements();
		while(e.hasMoreElements())
		{
			UserAccount user = (UserAccount)e.nextElement();
			if(user.isUser(username))
				return user;
		}
		return null;
	}
	
	//returns a user based on the username and the ip, null if it doesn't exist.
	public abstract UserAccount findByUserAndIp(String username, String ip);
	
	//returns the ip by the username, null if user doesn't exist or user is not logged in.
	public abstract String getIpByUser(String username);

		
	//adds a user if the user does not exist, throws UserExistsException if the user exists.
	public abstract void addUser(UserAccount ua) throws UserExistsException;
		
	//removes a user if it exists, throws UserNotFoundException if the user doesn't exist.
	public abstract boolean removeUser(UserAccount ua) throws UserNotFoundException;
	
	//returns the user by the ip, null if user doesn't exist
	public abstract String getUserByIp(String ip);
}
