/*
 * Checks Chunk.writeTo output: a four-byte big-endian data length, the type bytes, the data from
 * every writer, then a CRC32 over type and data; it also checks that closing twice tolerates a
 * stream that still wraps the chunk.
 */
package uk.org.almelor.png;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import org.junit.jupiter.api.Test;

class ChunkTest
{
	static byte[] bytes (Chunk c)
	throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		c.writeTo(out);
		return out.toByteArray();
	}

	@Test
	void emptyChunkIsLengthTypeAndTheKnownCrc ()
	throws IOException
	{
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 'I', 'E', 'N', 'D',
			(byte) 0xAE, 0x42, 0x60, (byte) 0x82 }, bytes(new Chunk("IEND")));
	}

	@Test
	void dataFromAllWritersGoesBetweenTypeAndCrcOfTypeAndData ()
	throws IOException
	{
		Chunk c = new Chunk("tEST");
		c.writeInt(0x01020304);
		// Only the low byte of the argument is expected, so 0x1FF is written as 0xFF.
		c.writeByte(0x1FF);
		c.getOutputStream().write(7);
		byte[] typeAndData = { 't', 'E', 'S', 'T', 1, 2, 3, 4, (byte) 0xFF, 7 };
		CRC32 crc = new CRC32();
		crc.update(typeAndData);
		// The 18 bytes are 4 of length, 10 of type and data, and 4 of CRC; the length field counts
		// only the 6 data bytes.
		ByteBuffer expected = ByteBuffer.allocate(18).putInt(6).put(typeAndData).putInt((int) crc.getValue());
		assertArrayEquals(expected.array(), bytes(c));
	}

	@Test
	void closeTwiceThenClosingTheDeflaterOnItThrowsNothing ()
	throws IOException
	{
		Chunk c = new Chunk("IDAT");
		DeflaterOutputStream def = new DeflaterOutputStream(c.getOutputStream());
		def.write(1);
		c.close();
		c.close();
		def.close();
	}
}
