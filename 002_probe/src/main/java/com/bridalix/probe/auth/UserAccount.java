/*
 * Holds one account's group, lower-cased username, password and current IP. Usernames match
 * case-insensitively and passwords match exactly; the IP stays null until setIp is called.
 */
package com.bridalix.probe.auth;

public class UserAccount
{
	private String password;
	private String username;
	private String group;
	private String ip;
	
	//used internally to test if supplied password matches current password
	private String getPassword(){return password;}
	
	/**
	 * The username is lower-cased here, so a null u throws NullPointerException.
	 */
	public UserAccount(String g, String u, String p){group = g; username = u.toLowerCase(); password = p; ip = null;}
	
	public final boolean matches(String username, String password){if(username == null || password == null)return false; if(getUsername().equalsIgnoreCase(username) && getPassword().equals(password))return true; else return false;}
	
	public void setIp(String ip){this.ip = ip;}
	public String getIp(){return ip;}
	
	public final boolean isUser(String username){if(username == null)return false;if(getUsername().equalsIgnoreCase(username))return true; else return false;}
	/**
	 * Prints both IPs, then matches only when this account has a non-null IP equal to ip.
	 */
	public final boolean matchesUserAndIp(String username, String ip){if(username == null || ip == null)return false; System.out.println("Ip inn: " + ip); System.out.println("this.ip: " + getIp());if(getUsername().equalsIgnoreCase(username) && getIp() != null && getIp().equals(ip))return true; else return false;}
	public final boolean hasIp(String ip){if(ip == null)return false;if(getIp().equals(ip))return true;else return false;}
		

	public String getUsername()
	{
		return username;
	}

}
