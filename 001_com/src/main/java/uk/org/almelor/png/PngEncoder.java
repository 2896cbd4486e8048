/*
 * Writes a BufferedImage as an 8-bit palette PNG: the signature, then IHDR, PLTE, an optional
 * tRNS, one IDAT of deflated rows, and IEND. Each chunk's data is written into a Chunk named by
 * its PNG type, and each Chunk is then passed to writeTo on the output in that order. The file and
 * path overloads open a stream and delegate to the stream overloads. Without a Palette, one is
 * built from the image itself.
 */
package uk.org.almelor.png;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class PngEncoder
{
	/**
	 * The fixed eight-byte PNG file signature, which must come first.
	 */
	private static final byte[] SIGNATURE = { (byte) 137, 80, 78, 71, 13, 10, 26, 10 };
	/**
	 * Errors from closing the stream are swallowed, so only errors from the encode call itself
	 * reach the caller.
	 */
	public static void encode (BufferedImage image, File out)
	throws IOException
	{
		FileOutputStream stream = new FileOutputStream(out);
		try
		{
			encode (image, stream);
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (IOException e) {}
		}
	}
	
	public static void encode (BufferedImage image, String out)
	throws IOException
	{
		encode (image, new File(out));
	}

	public static void encode (BufferedImage image, File out, Palette p)
	throws IOException
	{
		FileOutputStream stream = new FileOutputStream(out);
		try
		{
			encode (image, stream, p);
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (IOException e) {}
		}
	}
	
	public static void encode (BufferedImage image, String out, Palette p)
	throws IOException
	{
		encode (image, new File(out), p);
	}

	public static void encode (BufferedImage image, OutputStream out)
	throws IOException
	{
		// Builds at most 256 colours, which fits the 8-bit index depth, with a transparent slot at
		// index 0.
		encode (image, out, new Palette(image, 256, true));
	}

	public static void encode (BufferedImage image, OutputStream out, Palette p)
	throws IOException
	{
		Chunk ihdr = new Chunk("IHDR");
		Chunk plte = new Chunk("PLTE");
		Chunk trns = new Chunk("tRNS");
		Chunk idat = new Chunk("IDAT");
		Chunk iend = new Chunk("IEND");
		// Compressed pixel data goes straight into the IDAT chunk's stream.
		DeflaterOutputStream def = new DeflaterOutputStream(idat.getOutputStream());
		
		try
		{
			out.write(SIGNATURE);
	
			int width = image.getWidth();
			int height = image.getHeight();
			
			ihdr.writeInt(width);
			ihdr.writeInt(height);
			ihdr.writeByte(8);// Bit depth 
			ihdr.writeByte(3);// Colour type 
			ihdr.writeByte(0);// Compression method
			ihdr.writeByte(0);// Filter method 
			ihdr.writeByte(0);// Interlace method
			ihdr.writeTo(out);
	
			for (int i=0; i < p.getSize(); i++)
			{
				plte.writeByte(p.getRed(i));
				plte.writeByte(p.getGreen(i));
				plte.writeByte(p.getBlue(i));
			}
			plte.writeTo(out);
	
			// Only a palette with a transparent entry needs a tRNS chunk
			if (p.getTransparentIndex() != -1)
			{
				// Entries before the transparent index get alpha 255 and the transparent one gets
				// 0; PNG treats entries past the end of tRNS as opaque.
				for (int i=0; i < p.getTransparentIndex(); i++)
				{
					trns.writeByte(255);
				}
				trns.writeByte(0);
				trns.writeTo(out);
			}
	
			int[] row = new int[width];
	
			for (int y=0; y < height; y++)
			{
				image.getRGB(0, y, width, 1, row, 0, width);
	
				byte[] indices = p.getIndices(row, 0, row.length);
				
				// Each scanline starts with filter type 0, so the index bytes that follow are
				// stored unfiltered.
				def.write(0);
				def.write(indices, 0, width);
			}
			// Flushes the remaining compressed data into idat; it must run before idat.writeTo or
			// the IDAT data would be incomplete.
			def.finish();
			idat.writeTo(out);
	
			iend.writeTo(out);
		}
		finally
		{
			// The chunks and the deflater are closed even when writing fails; an error from
			// closing the deflater is ignored.
			ihdr.close();
			plte.close();
			trns.close();
			idat.close();
			iend.close();
			try
			{
				def.close();
			}
			catch (IOException e) {}
		}
	}
}
