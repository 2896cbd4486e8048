/*
 * Declares the account operations that AuthManagerImpl provides: managing a user list, and logging
 * in and out by username and IP.
 */
package com.bridalix.probe.auth;

import java.io.InputStream;
import java.util.NoSuchElementException;

public interface UserManager 
{
	UserList getUsers();
	
	void init(); //init UserList, is called from constructor. 
	
	UserList loadUsers(InputStream usersFile); //load UserList from file.
	
	void addUser(String group, String username, String password) 
	throws UserExistsException;
	
	void removeUser(String username) throws UserNotFoundException;
	
	/**
	 * In AuthManagerImpl, success returns true and every failure throws instead of returning
	 * false.
	 */
	boolean login (String username, String password, String ip) 
	throws UserNotFoundException, AuthException, UserExistsException;
	
	boolean logout(String username, String ip) 
	throws UserNotFoundException, NoSuchElementException;
	
	boolean isLoggedIn(String username, String ip);
	
	boolean isIpOnline(String ip); 
}
