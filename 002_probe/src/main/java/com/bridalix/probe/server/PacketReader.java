/*
 * Runs a capture thread that pulls frames from an EthernetDriver one at a time and, depending on
 * how it was started, either decodes them for statistics or records them raw to a file. The
 * constructor builds a fixed decoder tree of Ethernet over IP over TCP and UDP, each with a
 * protocol filter taken from the stats tables' ProtocolDirectory. start or startSaving stores the
 * mode before launching the thread, and run picks the mode from frameCount. In live mode every
 * frame is parsed, counted unless it matches the probe server's own address and port, and handed
 * back to the driver; saving mode writes a fixed number of frames and then ends the process.
 */
package com.bridalix.probe.server;

import com.bridalix.probe.packet.EthernetFrame;
import com.bridalix.probe.packet.FrameBuffer;
import com.bridalix.probe.packet.IpPacket;
import com.bridalix.probe.packet.Packet;
import com.bridalix.probe.packet.TcpPacket;
import com.bridalix.probe.packet.UdpPacket;
import com.bridalix.probe.stats.ProtocolDirectory;
import com.bridalix.probe.stats.StatsTables;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.BitSet;

/** Reads the contents of a frame buffer produced by a specified {@link
* com.bridalix.probe.server.EthernetDriver}, and feeds it to a
* collection of stats tables for analyses.
* <p>
* This class is a thread that continuously reads frames from the driver.
*/
public class PacketReader extends Thread {

	/**
	 * 1024 * 1024 bytes, so MEMORY_LIMIT is 62,914,560 bytes of used heap, the threshold that
	 * triggers a full statistics reset in run.
	 */
	private final static long MEGABYTE = 1024 * 1024;
	private final static long MEMORY_LIMIT = 60 * MEGABYTE;

	private EthernetDriver ethernetDriver;
	private EthernetFrame decoder;
	/**
	 * Four-byte server address checked in the constructor; frames matching it together with port
	 * are left out of the statistics.
	 */
	private byte[] address;
	private int port;
	private StatsTables networkStatistics;
	/**
	 * Set by startSaving before the thread starts; zero or less selects live analysis, and a
	 * positive value selects saving that many frames to fileName.
	 */
	private int frameCount;
	private String fileName;

	/** Saves <code>frameCount</code> frames in the file
	* <code>fileName</code>; as soon as <code>frameCount</code>
	* frames have been saved, the program terminates.
	* @see #startSaving
	*/
	private void saveFrames(int frameCount, String fileName) {

		System.out.println(frameCount + " frames will be saved in the file '" + fileName + "'");

		try {
			// Create a file output stream:
			FileOutputStream out = new FileOutputStream(fileName);
			// Use a buffered output stream to make writing faster:
			BufferedOutputStream bufout = new BufferedOutputStream(out);
			// Use a data output stream to write the data in Java primitive form:
			DataOutputStream dataout = new DataOutputStream(bufout);
			// Initialize necessary loop variables:
			long lastframe = System.currentTimeMillis();
			for (int i=0; i<frameCount; i++) {
				// Received a frame:
				FrameBuffer buffer = ethernetDriver.receiveFrame();
				// Get the current time:
				long timestamp = System.currentTimeMillis();
				byte[] bytes = buffer.data;
				int length = buffer.length;
				// The last number printed is the gap in milliseconds since the previous frame; for
				// the first frame it is measured from when the loop began.
				System.out.println(
					   "RECORD "
					+ (i + 1)
					+ ": "
					+ timestamp
					+ ", " + length
					+ ", " + (timestamp - lastframe));
				// Each record is an 8-byte timestamp, a 4-byte length, then exactly length bytes
				// of frame data, all in DataOutputStream's big-endian form, so the file can be
				// read back record by record.
				dataout.writeLong(timestamp);
				dataout.writeInt(length);
				dataout.write(bytes, 0, length);
				// Update the timestamp:
				lastframe = timestamp;
				// The buffer goes back to the driver only after its bytes have been written.
				ethernetDriver.recycleFrame(buffer);
			}
			dataout.close();
			System.out.println("Done saving frames");
		} catch (IOException ex) {
			System.out.println("PacketReader.saveFrames(): Problems writing to file '" + fileName + "'");
		}
		// Reached after success and after a write failure alike, so the process always ends once
		// saving stops.
		System.exit(0);
	}

	/** Creates a new packet reader. The reader gets frames from the specified
	* driver, decodes them, and updates the notified stats object with the
	* results of the decoding process.
	* @param ethernetDriver a driver that supplies frames to the reader.
	* @param networkStatistics the stats object to be notified of harvested
	* data.
	* @param ip the Internet protocol address of the probe server. Frames
	* matching this address and port are not counted.
	* @param port the protocol port.
	*/
	public PacketReader(EthernetDriver ethernetDriver, StatsTables networkStatistics, byte[] ip, int port) {

		if (ethernetDriver == null)
			throw new IllegalArgumentException("ethernetDriver is null");

		if (networkStatistics == null)
			throw new IllegalArgumentException("networkStatistics is null");

		// The address must hold exactly four bytes, an IPv4 address.
		if (ip == null || ip.length != 4)
			throw new IllegalArgumentException("probe server address is invalid");

		this.ethernetDriver = ethernetDriver;
		this.address = ip;
		this.port = port;
		ProtocolDirectory protocolDirectory = networkStatistics.protocolDirectory;
		// Create a collection of frame decoders:
		BitSet filter = protocolDirectory.getProtocolFilter(EthernetFrame.DEFAULT_PATH);
		// The Ethernet root gets the IP decoder as a child keyed by its protocol, and the IP
		// decoder gets TCP and UDP children the same way, so parse can pass each payload to the
		// matching layer.
		decoder = new EthernetFrame(filter);
		filter = protocolDirectory.getProtocolFilter(IpPacket.PATH_IP);
		Packet packet = new IpPacket(filter);
		decoder.setChild(packet.getProtocol(), packet);
		filter = protocolDirectory.getProtocolFilter(TcpPacket.PATH_TCP);
		Packet child = new TcpPacket(filter);
		packet.setChild(child.getProtocol(), child);
		filter = protocolDirectory.getProtocolFilter(UdpPacket.PATH_UDP);
		child = new UdpPacket(filter);
		packet.setChild(child.getProtocol(), child);

		if (networkStatistics == null)
			throw new IllegalArgumentException("networkStatistics is null");

		this.networkStatistics = networkStatistics;

		// Slightly above normal priority:
		this.setPriority(Thread.NORM_PRIORITY + 1);
	}

	/**
	 * Overrides standard {@link #start()} method so we can control saving
	 * of packets onto disk.
	 * @see #startSaving
	 */
	public void start() {
		// A negative count selects live mode in run, so a plain start never saves to disk.
		this.startSaving(-1, null);
	}

	/** The same as {@link #start()}, but save specified number of frames
	 * in file <code>fileName</code>. If <code>frameCount</code> is less
	 * than one, the capturing continues until program is closed.
	 * @see #start
	 */
	public void startSaving(int frameCount, String fileName) {
		this.frameCount = frameCount;
		this.fileName = fileName;
		// Fields are assigned before super.start, so the new thread sees them when run reads them.
		super.start();
	}

	/**
	* Starts reading frames from the frame buffer.
	* This method runs in the thread started by startSaving, otherwise dont use it.
	* @see #startSaving
	*/
	public void run() {

		if (this.frameCount <= 0) {
			long frameCounter = 0;
			while (true) {
				// Received a frame:
				FrameBuffer buffer = ethernetDriver.receiveFrame();
				// Decode the contents of the frame:
				decoder.parse(buffer.data, 0, buffer.length);
				// Update statistics only if frame does not come from this server:
				if (!decoder.matches(address, port)) {
					networkStatistics.update(decoder);
				}
				// Recycled only after parse and update have used the frame's bytes.
				ethernetDriver.recycleFrame(buffer);

				// every 10,000 frames, reset the statistics if memory use is over the limit:
				if (((frameCounter % 10000) == 0) && (frameCounter != 0)) {
					// Used heap is allocated total minus free; for example 80 MB total with 15 MB
					// free gives 68,157,440 bytes used, which exceeds the limit.
					long memoryUsed =
						Runtime.getRuntime().totalMemory()
						- Runtime.getRuntime().freeMemory();
					if (memoryUsed > PacketReader.MEMORY_LIMIT) {
						ProbeResources.dataTimestamp = System.currentTimeMillis();
						System.out.println("Probe has been reset, because buffer was full.");
						System.out.print("Freeing resources... ");
						// Clearing all tables drops the collected data; a collection is then
						// requested and the thread pauses two seconds before reading more frames.
						this.networkStatistics.resetAll();
						System.gc();
						try {
							java.lang.Thread.sleep(2000);
							System.out.println("done");
						}
						catch (Exception e) {
							// do nothing.
						}
					}
				}
				frameCounter++;
			} // end of while loop
		} //end of if(frameCount<=0) check.
		else {
			// saveFrames() will not return.
			saveFrames(frameCount, fileName);
		}
	}
}
