/*
 * One PNG chunk being built: its four-letter type and a buffer that collects its data, written
 * through the DataOutputStream methods or the raw stream from getOutputStream. writeTo then writes
 * the chunk to a PNG stream: the data length, the type, the data, and the CRC-32 of type and data.
 * The buffer is in memory, so closing it (more than once too) throws nothing.
 */
package uk.org.almelor.png;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

public class Chunk extends DataOutputStream
{
	private String type;

	public Chunk (String type)
	{
		super(new ByteArrayOutputStream());
		this.type = type;
	}

	public OutputStream getOutputStream ()
	{
		return out;
	}

	public void writeTo (OutputStream stream)
	throws IOException
	{
		byte[] data = ((ByteArrayOutputStream) out).toByteArray();
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		DataOutputStream chunk = new DataOutputStream(stream);
		chunk.writeInt(data.length);
		chunk.writeBytes(type);
		chunk.write(data);
		chunk.writeInt((int) crc.getValue());
	}
}
