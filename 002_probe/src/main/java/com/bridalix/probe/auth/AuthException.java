/*
 * Checked exception with an optional message, declared by UserManager.login.
 */
package com.bridalix.probe.auth;

public class AuthException extends Exception
{
	public AuthException(){}
	public AuthException(String message)
	{
		super(message);
	}
}
