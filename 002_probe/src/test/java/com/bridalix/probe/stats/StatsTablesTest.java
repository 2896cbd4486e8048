/*
 * Feeds built frames through one reusable EthernetFrame into StatsTables and reads the counters
 * back with format, toXml or getStatsArray. Each frame is parsed first and then passed to update,
 * so every table reads the same decoded frame. A timestamp array passed to getStatsArray both
 * filters the entries and receives the time to use on the next call.
 */
package com.bridalix.probe.stats;

import static com.bridalix.probe.TestFrames.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bridalix.probe.packet.EthernetFrame;
import org.junit.jupiter.api.Test;

class StatsTablesTest
{
    /**
     * Host entries get their vendor names from the project's vendor file.
     */
    private final StatsTables tables = new StatsTables("config/vendors.ini");
    private final EthernetFrame frame = decoder();

    /**
     * Each array is parsed into the shared frame, and the tables are updated before the next array
     * overwrites that frame.
     */
    private void feed(byte [] ... frames)
    {
        for(byte [] data : frames)
        {
            frame.parse(data, 0, data.length);
            tables.update(frame);
        }
    }

    /**
     * Joins each entry's chosen fields with "|" and ends each entry with ";", in the order
     * getStatsArray returns them.
     */
    private String rows(String table, long [] timestamp, String fields)
    {
        StringBuilder text = new StringBuilder();
        for(Stats entry : tables.getStatsArray(table, timestamp))
        {
            text.append(entry.format(fields, "|")).append(';');
        }
        return text.toString();
    }

    @Test
    void ethernetCountsSizeBucketsByFrameLengthAndOctetsWithoutHeader()
    {
        feed(arp(MAC_A, 0),                                                  // 42 bytes
            arp(MAC_A, 60),
            ip(6, MAC_A, MAC_B, "192.0.2.1", "192.0.2.2", 1, 80, 10, 0),     // 64
            ip(6, MAC_A, MAC_B, "192.0.2.1", "192.0.2.2", 1, 80, 11, 0),     // 65
            ip(6, MAC_A, MAC_B, "192.0.2.1", "192.0.2.2", 1, 80, 73, 0),     // 127
            ip(6, MAC_A, MAC_B, "192.0.2.1", "192.0.2.2", 1, 80, 74, 0),     // 128
            ip(6, MAC_A, MAC_B, "192.0.2.1", "192.0.2.2", 1, 80, 1464, 0));  // 1518

        // Three frames are 64 bytes or less (42, 60 and 64) and two fall in 65 to 127. One each
        // falls in 128 to 255 and in 1024 to 1518. octets64 is those three frames less their
        // 14-byte headers, 28 + 46 + 50 = 124, and both ARP frames count as broadcast.
        assertEquals("7|3|2|1|1|124|2",
            tables.getStats("ethernet", null).format("packets,packets64,packets65to127,packets128to255,"
                + "packets1024to1518,octets64,broadcastPackets", "|"));
    }

    @Test
    void hostTablesCountIpFramesWithoutPaddingAndSkipNonIpInTheNetworkLayer()
    {
        feed(ip(6, MAC_A, MAC_B, "192.0.2.1", "192.0.2.2", 40000, 80, 0, 60),     // 54 + padding
            ip(6, MAC_A, MAC_B, "192.0.2.1", "192.0.2.2", 40000, 80, 0, 60),
            ip(6, MAC_B, MAC_A, "192.0.2.2", "192.0.2.1", 80, 40000, 46, 0),      // 100
            arp(MAC_A, 60));

        String fields = "address,inPackets,outPackets,inOctets,outOctets";
        // Each padded frame counts 54 bytes, 108 in all, and the ARP frame is absent from the
        // network-layer tables.
        assertEquals("192.0.2.2|2|1|108|100;192.0.2.1|1|2|100|108;", rows("nlhost", null, fields));
        assertEquals("192.0.2.1|192.0.2.2|2|108;192.0.2.2|192.0.2.1|1|100;",
            rows("nlmatrix", null, "srcAddress,dstAddress,packets,octets"));
        // The MAC host table also counts the IP frames at 54 bytes but adds the ARP frame at its
        // full 60. Its sender therefore shows 108 + 60 = 168 octets out, and the broadcast address
        // shows 60 in.
        assertEquals("52:54:00:0a:0b:0c|2|1|108|100;00:00:0c:01:02:03|1|3|100|168;ff:ff:ff:ff:ff:ff|1|0|60|0;",
            rows("host", null, fields));
    }

    @Test
    void hostXmlHoldsTheBroadcastOctets()
    {
        feed(arp(MAC_A, 60));

        String xml = "";
        for(Stats entry : tables.getStatsArray("host", null))
        {
            xml += entry.toXml();
        }
        assertTrue(xml.contains("<Ho:BroadcastPackets>1</Ho:BroadcastPackets><Ho:BroadcastOctets>60</Ho:BroadcastOctets>"), xml);
    }

    @Test
    void everyTableKeepsATabAsSeparator()
    {
        feed(ip(6, MAC_A, MAC_B, "192.0.2.1", "192.0.2.2", 40000, 80, 0, 0));

        for(String table : new String [] {"host", "matrix", "nlhost", "nlmatrix", "alhost", "almatrix", "protocol"})
        {
            Stats [] entries = tables.getStatsArray(table, null);
            assertTrue(entries.length > 0, table);
            for(Stats entry : entries)
            {
                // Formatting one field twice shows that the given separator is placed between the
                // fields unchanged.
                assertEquals(entry.getIndex() + "\t" + entry.getIndex(), entry.format("index,index", "\t"), table);
            }
        }
        assertEquals("1\t1", tables.getStats("ethernet", null).format("packets,packets", "\t"));
    }

    @Test
    void protocolLayersCountTheirOwnLength()
    {
        feed(ip(17, MAC_A, MAC_B, "192.0.2.1", "192.0.2.2", 40000, 53, 12, 0));   // 54 bytes, IP 40

        // Ids are decimal and dotted, with 2048 being 0x0800. The ethernet level counts the whole
        // 54-byte frame, while the IP, UDP and port levels count 40, the frame less its 14-byte
        // header.
        assertEquals("1|1|54;1.2048|1|40;1.2048.17|1|40;1.2048.17.53|1|40;",
            rows("protocol", null, "protocolId,packets,octets"));
    }

    @Test
    void entriesSinceReturnsOnlyEntriesTouchedAfterTheTimestampItHandsBack()
    {
        long [] timestamp = {0};
        feed(ip(6, MAC_A, MAC_B, "192.0.2.1", "192.0.2.2", 40000, 80, 0, 0));
        assertEquals("192.0.2.2;192.0.2.1;", rows("nlhost", timestamp, "address"));
        long first = timestamp[0];
        assertTrue(first > 0);

        feed(ip(6, MAC_A, MAC_B, "192.0.2.3", "192.0.2.1", 40000, 80, 0, 0));
        // Only the two addresses in the second frame are returned, and the timestamp moves
        // forward, so asking again at once returns nothing. Passing null ignores the timestamp.
        assertEquals("192.0.2.1;192.0.2.3;", rows("nlhost", timestamp, "address"));
        assertTrue(timestamp[0] > first);
        assertEquals("", rows("nlhost", timestamp, "address"));
        assertEquals("192.0.2.2;192.0.2.1;192.0.2.3;", rows("nlhost", null, "address"));
    }
}
