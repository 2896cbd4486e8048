/*
 * Builds raw bytes for packet tests. ip and arp write Ethernet frames header by header into a
 * ByteBuffer, and every byte they leave unwritten stays zero. records wraps frames in the
 * length-prefixed record format, and frameFile writes those records into a directory. decoder
 * wires a fixed EthernetFrame to IpPacket to TcpPacket and UdpPacket tree through setChild, keyed
 * by each child's getProtocol. Every method is static and the constructor is private, so nothing
 * is shared between calls.
 */
package com.bridalix.probe;

import com.bridalix.probe.packet.EthernetFrame;
import com.bridalix.probe.packet.IpPacket;
import com.bridalix.probe.packet.TcpPacket;
import com.bridalix.probe.packet.UdpPacket;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.BitSet;

/** Builds raw Ethernet frames and frame files for the tests. */
public final class TestFrames
{
    public static final byte [] MAC_A = {0x00, 0x00, 0x0C, 0x01, 0x02, 0x03};
    public static final byte [] MAC_B = {0x52, 0x54, 0x00, 0x0A, 0x0B, 0x0C};
    public static final byte [] MAC_BROADCAST = {-1, -1, -1, -1, -1, -1};

    private TestFrames() {}

    /** An IPv4 frame carrying TCP (protocol 6) or UDP (17), zero-padded to at least minLength bytes. */
    public static byte [] ip(int protocol, byte [] srcMac, byte [] dstMac, String src, String dst,
        int srcPort, int dstPort, int payload, int minLength)
    {
        // TCP gets a 20-byte header and any other protocol the 8-byte UDP one; total is the IP
        // length field, e.g. UDP with payload 40 gives 20+8+40=68.
        int l4 = protocol == 6 ? 20 : 8;
        int total = 20 + l4 + payload;
        // The 14-byte Ethernet header plus total sets the size, so payload bytes stay zero;
        // minLength only grows it, e.g. 82 stays 82 for minLength 0 but becomes 100 for 100.
        ByteBuffer b = ByteBuffer.allocate(Math.max(14 + total, minLength));
        b.put(dstMac).put(srcMac).putShort((short)0x0800);
        // IPv4 version 4 with a 20-byte header, the total length, zeroed identification and
        // fragment fields, TTL 64, the protocol and a zero checksum.
        b.put((byte)0x45).put((byte)0).putShort((short)total).putInt(0).put((byte)64).put((byte)protocol).putShort((short)0);
        b.put(ip(src)).put(ip(dst));
        b.putShort((short)srcPort).putShort((short)dstPort);
        if(protocol == 6)
        {
            // Sequence and acknowledgement stay zero and 0x50 gives a data offset of five words;
            // the flags and window are left zero.
            b.putInt(0).putInt(0).put((byte)0x50);
        }
        else
        {
            // The UDP length covers its 8-byte header plus payload; the checksum stays zero.
            b.putShort((short)(8 + payload));
        }
        return b.array();
    }

    /** An ARP request (EtherType 0x0806), broadcast, zero-padded to at least minLength bytes. */
    public static byte [] arp(byte [] srcMac, int minLength)
    {
        // 42 bytes hold the 14-byte Ethernet header and a 28-byte ARP body, of which only the
        // hardware and protocol types are written.
        ByteBuffer b = ByteBuffer.allocate(Math.max(42, minLength));
        b.put(MAC_BROADCAST).put(srcMac).putShort((short)0x0806).putShort((short)1).putShort((short)0x0800);
        return b.array();
    }

    /**
     * Needs four dot-separated parts, else the loop throws; parts above 127 wrap to negative bytes
     * in the cast, which keeps their unsigned bit pattern.
     */
    public static byte [] ip(String dotted)
    {
        String [] parts = dotted.split("\\.");
        byte [] address = new byte [4];
        for(int i = 0; i < 4; i++)
        {
            address[i] = (byte)Integer.parseInt(parts[i]);
        }
        return address;
    }

    /** Records in the probe's frame-file format: int64 time (ms), int32 length, the frame bytes. */
    public static byte [] records(long startTime, byte [] ... frames) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for(int i = 0; i < frames.length; i++)
        {
            // Each record's time is startTime plus its position, so frames lie one millisecond
            // apart.
            out.writeLong(startTime + i);
            out.writeInt(frames[i].length);
            out.write(frames[i]);
        }
        return bytes.toByteArray();
    }

    public static Path frameFile(Path dir, byte [] ... frames) throws IOException
    {
        // Always writes frames.dat in dir with start time 1000, replacing any earlier file there.
        return Files.write(dir.resolve("frames.dat"), records(1000L, frames));
    }

    /** The decoder tree the packet reader builds, with fixed filters: IP; TCP and UDP; ports 80 and 53. */
    public static EthernetFrame decoder()
    {
        EthernetFrame frame = new EthernetFrame(bits(0x0800));
        IpPacket ip = new IpPacket(bits(6, 17));
        frame.setChild(ip.getProtocol(), ip);
        TcpPacket tcp = new TcpPacket(bits(80));
        ip.setChild(tcp.getProtocol(), tcp);
        UdpPacket udp = new UdpPacket(bits(53));
        ip.setChild(udp.getProtocol(), udp);
        return frame;
    }

    /**
     * Sets one bit per id, the filter form the decoder constructors take.
     */
    private static BitSet bits(int ... ids)
    {
        BitSet set = new BitSet();
        for(int id : ids)
        {
            set.set(id);
        }
        return set;
    }
}
