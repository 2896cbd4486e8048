/*
 * Feeds frames built by TestFrames into one EthernetFrame decoder and checks what each layer
 * reports: addresses, frame type, lengths, the chained IP, transport and application packets, and
 * whether a frame matches the probe's own address and port.
 */
package com.bridalix.probe.packet;

import static com.bridalix.probe.TestFrames.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FrameDecodingTest
{
    /**
     * JUnit makes a new instance for each test method, so each test starts with a fresh decoder,
     * but parses within one test reuse it and each assertion reads only the latest frame.
     */
    private final EthernetFrame frame = decoder();

    private void parse(byte [] data)
    {
        frame.parse(data, 0, data.length);
    }

    @Test
    void tcpFrameIsDecodedLayerByLayerAndCountedWithoutPadding()
    {
        // 14 + 20 + 20 = 54 bytes of headers, padded to the 60-byte Ethernet minimum
        parse(ip(6, MAC_A, MAC_B, "192.0.2.1", "192.0.2.2", 40000, 80, 0, 60));

        assertArrayEquals(MAC_A, frame.getSourceAddress());
        assertArrayEquals(MAC_B, frame.getDestAddress());
        assertEquals(EthernetFrame.TYPE_UNICAST, frame.getFrameType());
        assertEquals(54, frame.getLength());
        Packet ip = frame.getPacket();
        assertTrue(ip instanceof IpPacket);
        assertEquals(40, ip.getLength());
        assertArrayEquals(new byte [] {(byte)192, 0, 2, 1}, ip.getSourceAddress());
        assertArrayEquals(new byte [] {(byte)192, 0, 2, 2}, ip.getDestAddress());
        TcpPacket tcp = (TcpPacket)ip.getNext();
        assertEquals(40000, tcp.getSrcPort());
        assertEquals(80, tcp.getDstPort());
        // The application path holds EtherType 0x0800 (IPv4), IP protocol 6 (TCP) and the
        // destination port 80, not the source's 40000.
        assertArrayEquals(new int [] {1, 0x0800, 6, 80}, tcp.getNext().getPath());
    }

    @Test
    void udpFrameTakesTheWellKnownPortOfEitherSide()
    {
        parse(ip(17, MAC_A, MAC_B, "192.0.2.1", "192.0.2.2", 53, 40000, 30, 0));

        // The 30 bytes after the UDP header count toward the length, unlike padding, giving 72.
        assertEquals(14 + 20 + 8 + 30, frame.getLength());
        UdpPacket udp = (UdpPacket)frame.getPacket().getNext();
        assertEquals(53, udp.getSrcPort());
        // Protocol 17 is UDP, and here the path takes the known port 53 from the source side.
        assertArrayEquals(new int [] {1, 0x0800, 17, 53}, udp.getNext().getPath());
    }

    @Test
    void tcpBetweenUnknownHighPortsHasNoApplication()
    {
        parse(ip(6, MAC_A, MAC_B, "192.0.2.1", "192.0.2.2", 40000, 50000, 10, 0));

        // Neither 40000 nor 50000 gives an application, so Packet.NONE fills the last path slot.
        assertArrayEquals(new int [] {1, 0x0800, 6, Packet.NONE}, frame.getPacket().getNext().getNext().getPath());
    }

    @Test
    void nonIpFramesHaveNoNetworkPacketAndKeepTheirCapturedLength()
    {
        parse(arp(MAC_A, 60));
        assertNull(frame.getPacket());
        assertEquals(60, frame.getLength());
        assertEquals(EthernetFrame.TYPE_BROADCAST, frame.getFrameType());

        // IEEE 802.3 length field with an LLC header that is not SNAP
        byte [] llc = arp(MAC_A, 60);
        // The destination now starts 01:00:5E, so its group bit is set but it is no longer all
        // ones, which turns broadcast into multicast.
        llc[0] = 0x01; llc[1] = 0x00; llc[2] = 0x5E;
        // 0x002E = 46 is the 60-byte frame minus its 14-byte header, read as a length rather than
        // a type.
        llc[12] = 0; llc[13] = 46;
        parse(llc);
        assertNull(frame.getPacket());
        assertEquals(EthernetFrame.TYPE_MULTICAST, frame.getFrameType());
    }

    @Test
    void ownTrafficMatchesOnAddressAndPortOfEitherSide()
    {
        byte [] probe = {(byte)192, 0, 2, 9};
        parse(ip(6, MAC_A, MAC_B, "192.0.2.1", "192.0.2.9", 40000, 7030, 0, 0));
        assertTrue(frame.matches(probe, 7030));
        parse(ip(6, MAC_B, MAC_A, "192.0.2.9", "192.0.2.1", 7030, 40000, 0, 0));
        assertTrue(frame.matches(probe, 7030));
        parse(ip(6, MAC_A, MAC_B, "192.0.2.1", "192.0.2.9", 40000, 80, 0, 0));
        // The same address with port 80, or UDP to port 7030, does not match.
        assertFalse(frame.matches(probe, 7030));
        parse(ip(17, MAC_A, MAC_B, "192.0.2.1", "192.0.2.9", 40000, 7030, 0, 0));
        assertFalse(frame.matches(probe, 7030));
    }
}
