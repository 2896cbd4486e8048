package com.bridalix.probe.auth;

import java.util.Enumeration;

public class LoggedInUserList extends UserList
{
	//returns true if a user is logged in with the ip.
	public boolean containsIp(String ip)
	{
		Enumeration e = elements();
		while(e.hasMoreElements())
		{
			UserAccount user = (UserAccount)e.nextElement();
			if(user.getIp().equals(ip))
				return true;
		}
		return false;
	}
	
	//returns a user based on the username and the ip, null if it doesn't exist.
	public UserAccount findByUserAndIp(String username, String ip)
	{
		Enumeration e = elements();
		while(e.hasMoreElements())
		{
			UserAccount user = (UserAccount)e.nextElement();
			if(user.matchesUserAndIp(username, ip))
				return user;
		}
		return null;
	}
	
	//returns the ip of the user, null if user doesn't exist.
	public String getIpByUser(String username)
	{
		Enumeration e = elements();
		while(e.hasMoreElements())
		{
			UserAccount user = (UserAccount)e.nextElement();
			if(user.getUsername().equals(username))
				return user.getIp();
		}
		return null;
	}
		
	//removes a user if it exists, throws UserNotFoundException if the user doesn't exist.
	public boolean removeUser(UserAccount ua) throws UserNotFoundException
	{
		if(ua == null)
			return false;
		UserAccount u = findByUserAndIp(ua.getUsername(), ua.getIp());
		if(u != null)
		{
			if(removeElement(u))
			{
				ua.setIp(null);
				return true;
			}
			else
				return false;
		}
		else
			throw new UserNotFoundException("User: \"" + ua.getUsername() + "\"" +"IP: "+"\"" + ua.getIp() + "\"" + " doesn't exist");
	}
	
	//get user based on the ip.
	public String getUserByIp(String ip)
	{
		Enumeration e = elements();
		while(e.hasMoreElements())
		{
			UserAccount user = (UserAccount)e.nextElement();
			if(user.getIp().equals(ip))
				return user.getUsername();
		}
		return null;
	}
	
	//adds a user if the user does not exist, throws UserExistsException if the user exists.
	public void addUser(UserAccount ua) throws UserExistsException
	{
		UserAccount u = findByUserAndIp(ua.getUsername(), ua.getIp());
		if(u == null)
		{
			addElement(ua);
		}
		else
			throw new UserExistsException("User: \"" + ua.getUsername() + "\"" + " is already logged in");
	}
	
	/**
	 * Works like {@link #removeUser(UserAccount)} only
	 * that it will remove a user with all IP addresses.
	 * 
	 * @param username username of user to remove
	 * @throws UserNotFoundException is thrown when the user was not found.
	 */
	public void removeUser(String username) throws UserNotFoundException 
	{
		//get an instance of the user arrays
		UserAccount u = findByUsername(username);
		if(u != null)
		{
			//remove all entries matching the username
			while(u != null)
			{
				this.removeElement(u);
				u = findByUsername(username);
			}
		}
		else
			throw new UserNotFoundException("User: \"" + username + "\"" + " doesn't exist");
	}
}
