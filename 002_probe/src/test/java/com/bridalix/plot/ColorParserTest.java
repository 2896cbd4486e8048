/*
 * Checks that ColorParser.parse reads six hex digits, with a "#" or "0x" prefix or surrounding
 * spaces, and gives null for a colour name, five digits or empty input.
 */
package com.bridalix.plot;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import org.junit.jupiter.api.Test;

class ColorParserTest {

	@Test
	void readsHexadecimalRgbWithOrWithoutPrefix() {
		assertEquals(new Color(0xCFCFCE), ColorParser.parse("#CFCFCE"));
		assertEquals(new Color(0x00ff00), ColorParser.parse(" 0x00ff00 "));
		assertEquals(new Color(0x102030), ColorParser.parse("102030"));
	}

	@Test
	void returnsNullForAnythingElse() {
		assertNull(ColorParser.parse("blue"));
		assertNull(ColorParser.parse("#12345"));
		assertNull(ColorParser.parse(""));
	}
}
