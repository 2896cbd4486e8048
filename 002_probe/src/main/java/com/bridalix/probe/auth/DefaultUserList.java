package com.bridalix.probe.auth;

import java.util.Enumeration;

public class DefaultUserList extends UserList
{
	//returns the user matching username and password, null if it doesn't exist.
	public UserAccount findByUserAndIp(String username, String password)
	{
		Enumeration e = elements();
		while(e.hasMoreElements())
		{
			UserAccount user = (UserAccount)e.nextElement();
			if(user.matches(username, password))
				return user;
		}
		return null;
	}
	
	//always returns null in this class.
	public String getIpByUser(String username)
	{
		return null;
	}

	public void onChanged()
	{
		//called after changes have been made to users
	}
		
	//removes a user if it exists, throws UserNotFoundException if the user doesn't exist.
	public final boolean removeUser(UserAccount ua) throws UserNotFoundException
	{
		if(ua == null)
			return false;
		UserAccount u = findByUsername(ua.getUsername());
		if(u != null)
		{
			if(removeElement(u))
			{
				onChanged();
				return true;
			}
			else
				return false;
		}
		else
			throw new UserNotFoundException("User: \"" + ua.getUsername() + "\"" + " doesn't exist");
	}

	//empty method, not used in this class.
	public String getUserByIp(String ip)
	{
		return null;
	}

	//adds a user if the user does not exist, throws UserExistsException if the user exists.
	public final void addUser(UserAccount ua) throws UserExistsException
	{
		UserAccount u = findByUsername(ua.getUsername());
		if(u == null)
		{
			addElement(ua);
			onChanged();
		}
		else
			throw new UserExistsException("User: \"" + ua.getUsername() + "\"" + " already exist");
	}
}
