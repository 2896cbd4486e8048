/*
 * Checked exception raised when an added or logging-in user is already present.
 */
package com.bridalix.probe.auth;

public class UserExistsException extends Exception
{
	public UserExistsException(){}
	public UserExistsException(String message)
	{
		super(message);
	}
}
