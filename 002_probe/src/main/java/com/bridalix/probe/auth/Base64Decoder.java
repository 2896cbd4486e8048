/*
 * Turns a Base64 string into trimmed text using the platform default charset; null input or input
 * that fails to decode yields null.
 */
package com.bridalix.probe.auth;

import java.util.Base64;

public class Base64Decoder
{
	public String decode(String base64EncodedString)
	{
		if(base64EncodedString == null){return null;}
		
		//decode base64 string encoded user name & passw
		Base64.Decoder decoder = Base64.getMimeDecoder();
		String decodedUserNameAndPassw = null;
		try {
			// The MIME decoder skips characters outside the Base64 alphabet, such as line breaks.
			decodedUserNameAndPassw = new String(decoder.decode(base64EncodedString)).trim();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return decodedUserNameAndPassw;
	}
}
