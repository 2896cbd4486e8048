/*
 * Loads vendor, protocol and port files from a temporary directory and checks which line shapes
 * are kept or skipped; it also checks the wake-up behaviour of RingBuffer. VendorResolver maps the
 * first three MAC bytes to a name. ProtocolDirectory builds a tree from ethernet type to IP
 * protocol to port, and it is looked up by a path of ids that starts with 1.
 */
package com.bridalix.probe.stats;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import com.bridalix.probe.lookup.RingBuffer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFilesTest
{
    @TempDir
    Path dir;

    @Test
    void vendorFileTakesHexOuiAndTheRestAfterTwoIgnoredFields() throws IOException
    {
        // A line is kept only if it starts at column zero with six hex digits followed by two
        // whitespace-separated fields; the name is everything after those fields. The dash,
        // indented, bad-hex and short lines are skipped and resolve to Unknown.
        Path file = Files.writeString(dir.resolve("vendors.ini"), String.join("\n",
            "# comment",
            "00000C     (base 16)\t\tCisco Systems",
            "00-00-0D   (hex)\t\tSkipped Dash Line",
            "\t00000E     (base 16)\t\tSkipped Indented",
            "ZZZZZZ     (base 16)\t\tBad Hex",
            "00000F     (base 16)",
            "000010 only-two-fields",
            ""));
        VendorResolver vendors = new VendorResolver(file.toString());

        assertEquals("Cisco Systems", vendors.getVendor(new byte [] {0, 0, 0x0C, 1, 2, 3}));
        assertEquals("Unknown", vendors.getVendor(new byte [] {0, 0, 0x0D, 1, 2, 3}));
        assertEquals("Unknown", vendors.getVendor(new byte [] {0, 0, 0x0E, 1, 2, 3}));
        // The 00000F line has both ignored fields but nothing after them, so it is kept with an
        // empty name rather than Unknown.
        assertEquals("", vendors.getVendor(new byte [] {0, 0, 0x0F, 1, 2, 3}));
        assertEquals("Unknown", vendors.getVendor(new byte [] {0, 0, 0x10, 1, 2, 3}));
        // Multicast and Broadcast come from the address bytes themselves, since neither prefix
        // appears in the file.
        assertEquals("Multicast", vendors.getVendor(new byte [] {0x01, 0, 0x5E, 0, 0, 1}));
        assertEquals("Broadcast", vendors.getVendor(new byte [] {-1, -1, -1, -1, -1, -1}));
    }

    @Test
    void resolverQueueWakesTheTakerForEveryOfferIntoAnEmptyQueue() throws InterruptedException
    {
        // The capacity is 4, but the producer waits for an empty queue before each offer. Every
        // one of the up to 100000 offers therefore lands in an empty queue, and the taker must be
        // woken each time; a missed wake-up leaves it blocked past the deadline.
        RingBuffer queue = new RingBuffer(4);
        Thread taker = new Thread(() -> { for(int i = 0; i < 100000; i++) queue.take(); });
        // Daemon, so a taker that stays blocked cannot keep the JVM running.
        taker.setDaemon(true);
        taker.start();
        long end = System.currentTimeMillis() + 10000;
        for(int i = 0; i < 100000 && System.currentTimeMillis() < end; i++)
        {
            while(!queue.isEmpty() && System.currentTimeMillis() < end)
            {
                Thread.onSpinWait();
            }
            queue.offer(i);
        }
        // At least 1 ms, because join(0) would wait forever.
        taker.join(Math.max(1, end - System.currentTimeMillis()));
        assertFalse(taker.isAlive());
    }

    @Test
    void protocolFilesBuildTheDirectoryTree() throws IOException
    {
        // Ethernet ids are hex and IP protocols are decimal. Port lines are "name port/transport"
        // or a port range; the line "xyz bad" has no valid id.
        Files.writeString(dir.resolve("protocols_ethernet.ini"), "# hex id, name\n0800 IP\n0806 ARP\nxyz bad\n");
        Files.writeString(dir.resolve("protocols_ip.ini"), "6 tcp Transmission Control Protocol\n17 udp\n");
        Files.writeString(dir.resolve("iana_port_numbers.ini"), String.join("\n",
            "http 80/TCP World Wide Web HTTP",
            "x11 6000-6002/tcp X Window System",
            " 7/udp echo without a name",
            "domain 53/udp",
            "bad abc/tcp",
            ""));
        ProtocolDirectory directory = new ProtocolDirectory(dir.toString());

        // The filter for a path holds the ids of that node's children, here the ethernet types.
        assertTrue(directory.getProtocolFilter(new int [] {1}).get(0x0806));
        assertEquals("ether.IP.tcp.http", directory.findProtocol(new int [] {1, 0x0800, 6, 80}).getProtocolName());
        assertEquals("World Wide Web HTTP", directory.findProtocol(new int [] {1, 0x0800, 6, 80}).getDescription());
        // With no text after the name, the description falls back to the name; the same holds for
        // "domain" below.
        assertEquals("udp", directory.findProtocol(new int [] {1, 0x0800, 17}).getDescription());
        assertEquals("domain", directory.findProtocol(new int [] {1, 0x0800, 17, 53}).getDescription());
        // A port line that starts with a space has an empty name, so the whole rest is the
        // description.
        assertEquals("echo without a name", directory.findProtocol(new int [] {1, 0x0800, 17, 7}).getDescription());
        // 6002 lies within the 6000-6002 range, and "80/TCP" above shows that the transport
        // matches in either case.
        assertEquals("x11", directory.findProtocol(new int [] {1, 0x0800, 6, 6002}).getName());
        // 6003 is outside the range and 80 is tcp only: the walk stops at the transport
        assertEquals("tcp", directory.findProtocol(new int [] {1, 0x0800, 6, 6003}).getName());
        assertEquals("udp", directory.findProtocol(new int [] {1, 0x0800, 17, 80}).getName());
        assertEquals("unknown", directory.findProtocol(new int [] {1, 0x0800, 6, -1}).getName());
        assertEquals("{6, 17}", directory.getProtocolFilter(new int [] {1, 0x0800}).toString());
    }

    @Test
    void missingProtocolFilesLeaveOnlyTheUnknownEntries()
    {
        // With no files, only the unknown fallback remains, and the ethernet level has no filter
        // at all.
        ProtocolDirectory directory = new ProtocolDirectory(dir.resolve("none").toString());

        assertNull(directory.getProtocolFilter(new int [] {1}));
        assertEquals("unknown", directory.findProtocol(new int [] {1, -1}).getName());
    }
}
