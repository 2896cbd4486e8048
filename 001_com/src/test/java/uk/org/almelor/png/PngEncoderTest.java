/*
 * Encodes small ARGB images with PngEncoder, reads them back with ImageIO and compares pixels. It
 * also checks Palette directly: where its transparent entry sits, how many entries it keeps, which
 * index a colour gets, and that a colour limit leaves only palette colours in the output.
 */
package uk.org.almelor.png;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PngEncoderTest
{
	/** 5x2: primaries, white, black, gray, two fully transparent and two half transparent pixels. */
	static final int[] PIXELS = {
		0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF, 0xFF000000,
		0xFF808080, 0x00000000, 0x00FF00FF, 0x8000FFFF, 0xC0123456 };

	static BufferedImage image (int w, int h, int[] argb)
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, w, h, argb, 0, w);
		return img;
	}

	static int[] pixels (BufferedImage img)
	{
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	static BufferedImage roundTrip (BufferedImage img, Palette p)
	throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PngEncoder.encode(img, out, p);
		return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	void encodesToAFileOpaquePixelsExactAndTheRestTransparent (@TempDir Path dir)
	throws IOException
	{
		File file = dir.resolve("out.png").toFile();
		PngEncoder.encode(image(5, 2, PIXELS), file.getPath());
		int[] got = pixels(ImageIO.read(file));
		for (int i = 0; i < PIXELS.length; i++)
		{
			// Only opaque pixels must survive exactly; any pixel with alpha below 255,
			// half-transparent ones included, need only come back fully transparent.
			if (PIXELS[i] >>> 24 == 255)
				assertEquals(Integer.toHexString(PIXELS[i]), Integer.toHexString(got[i]), "pixel " + i);
			else
				assertEquals(0, got[i] >>> 24, "alpha of pixel " + i);
		}
	}

	@Test
	void transparentEntryIsIndex0AndOnlyNonOpaquePixelsUseIt ()
	{
		Palette p = new Palette(image(5, 2, PIXELS), 256, true);
		assertEquals(0, p.getTransparentIndex());
		// The six opaque pixels are distinct, plus the one transparent entry, giving 7; the four
		// non-opaque pixels share index 0.
		assertEquals(7, p.getSize());
		assertEquals(0, p.getIndex(0x00000000));
		// Alpha 254 already counts as non-opaque, so this colour maps to the transparent entry.
		assertEquals(0, p.getIndex(0xFE123456));
		for (int i = 0; i < 6; i++)
			assertNotEquals(0, p.getIndex(PIXELS[i]), "pixel " + i);
	}

	@Test
	void withoutTransparentEntryNonOpaquePixelsGetTheNearestOpaqueColour ()
	throws IOException
	{
		BufferedImage img = image(5, 2, PIXELS);
		Palette p = new Palette(img, 256, false);
		assertEquals(-1, p.getTransparentIndex());
		int[] got = pixels(roundTrip(img, p));
		// With no transparent entry, the non-opaque pixels come back opaque as the nearest of the
		// six colours; for example 0xC0123456 (18,52,86) becomes black rather than gray.
		assertEquals(0xFF000000, got[6]);
		assertEquals(0xFF808080, got[7]);
		assertEquals(0xFF808080, got[8]);
		assertEquals(0xFF000000, got[9]);
	}

	@Test
	void reducesToAtMostMaxColoursAndUsesOnlyThem ()
	throws IOException
	{
		int[] argb = new int[40];
		for (int i = 0; i < argb.length; i++)
			argb[i] = 0xFF000000 | (i * 6) << 16 | (255 - i * 6) << 8 | (i % 4) * 60;
		argb[0] = 0;
		BufferedImage img = image(8, 5, argb);
		for (boolean transparent : new boolean[] { true, false })
		{
			Palette p = new Palette(img, 8, transparent);
			assertEquals(8, p.getSize(), "transparent " + transparent);
			Set<Integer> entries = new HashSet<>();
			for (int i = 0; i < p.getSize(); i++)
				entries.add(p.getRed(i) << 16 | p.getGreen(i) << 8 | p.getBlue(i));
			for (int rgb : pixels(roundTrip(img, p)))
				assertTrue(rgb >>> 24 == 0 || entries.contains(rgb & 0xFFFFFF), Integer.toHexString(rgb));
		}
	}
}
