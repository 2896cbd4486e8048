package com.bridalix.plot;

import java.awt.Color;

/** Reads colours written as hexadecimal RGB, with or without a leading '#' or "0x". */
public class ColorParser {

	/** Returns the colour, or null if the text is not one. */
	public static Color parse(String text) {
		String value = text.trim();
		if (value.startsWith("#"))
			value = value.substring(1);
		else if (value.toLowerCase().startsWith("0x"))
			value = value.substring(2);
		if (value.length() != 6)
			return null;
		try {
			return new Color(Integer.parseInt(value, 16));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
