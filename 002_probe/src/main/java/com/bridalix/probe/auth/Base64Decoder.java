package com.bridalix.probe.auth;

import java.io.IOException;

import sun.misc.BASE64Decoder;
import sun.misc.CharacterDecoder;

public class Base64Decoder
{
	public String decode(String base64EncodedString)
	{
		if(base64EncodedString == null){return null;}
		
		//decode base64 string encoded user name & passw
		CharacterDecoder decoder = new BASE64Decoder();
		String decodedUserNameAndPassw = null;
		try {
			decodedUserNameAndPassw = new String(decoder.decodeBuffer(base64EncodedString)).trim();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return decodedUserNameAndPassw;
	}
}
