/*
 * Checked exception raised when a named user or login cannot be found.
 */
package com.bridalix.probe.auth;

public class UserNotFoundException extends Exception
{
	public UserNotFoundException(){}
	public UserNotFoundException(String message)
	{
		super(message);
	}
}
