/*
 * Keeps per-host statistics for 4-byte network-layer addresses, creating an NlHostStats entry for
 * a host the first time it appears in the inherited index. The constructor installs the address
 * map into NlHostStats statically. update reads both addresses from the packet inside the Ethernet
 * frame. It credits the destination host with an incoming packet and the source host with an
 * outgoing packet, counting octets from the whole frame length.
 */
package com.bridalix.probe.stats;

import com.bridalix.probe.lookup.TreeNode;
import com.bridalix.probe.packet.EthernetFrame;
import com.bridalix.probe.packet.Packet;

/**
 * Table of network-layer host statistics.
 */
public class AddressTable extends AbstractEntryMap {

    /**
     * Constructs a host table.
     *
     * @param map The address map to use to lookup named hosts.
     * @exception IllegalArgumentException Thrown for invalid constructor arguments, e.g. a
     * null reference for the address map.
     */
    public AddressTable(VendorResolver map) {
        if(map != null) {
            // The map becomes static state in NlHostStats, so a later table replaces it for all
            // tables.
            NlHostStats.setAddressMap(map);
        }
        else {
            throw new IllegalArgumentException("Address map is NULL");
        }
    }

    /**
     * Updates statistics for all relevant entries (hosts) within this table
     * identified by the Ethernet frame.
     *
     * @param frame The ethernet frame reference.
     */
    public final void update(EthernetFrame frame) {
        if(frame == null) {
            return;
        }
        // Only IP packets have network-layer hosts; other frames update no entry.
        Packet packet = frame.getPacket();
        if(packet == null) {
            return;
        }
        Stats destEntry = getAddressCounter(packet.getDestAddress());
        if(destEntry != null) {
            // incoming packets and octets
            destEntry.counters[NlHostStats.inPacketsIndex] += 1L;
            // Octets come from the whole frame, not the inner packet, so a 60-byte frame adds 60
            // to both hosts.
            destEntry.counters[NlHostStats.inOctetsIndex] += frame.getLength();
        }
        // When source and destination are the same address, both steps update one entry and the
        // clock advances twice.
        Stats srcEntry = getAddressCounter(packet.getSourceAddress());
        if(srcEntry != null) {
            // outgoing packets and octets
            srcEntry.counters[NlHostStats.outPacketsIndex] += 1L;
            srcEntry.counters[NlHostStats.outOctetsIndex] += frame.getLength();
            // Only the sender's slot 4 is counted, once per frame whose frame type is non-zero.
            int type = frame.getFrameType();
            if(type != EthernetFrame.TYPE_UNICAST) {
                srcEntry.counters[NlHostStats.outMacNonUnicastPacketsIndex] += 1L;
            }
        }
    }

    /**
     * Returns the statistics associated with system identified by the bytes given.
     *
     * @param addr The address of the system to track.
     * @return The system's statistics, or null if not found.
     */
    private final NlHostStats getAddressCounter(byte[] addr) {
        // Only 4-byte addresses are tracked; null or other lengths return null, so such packets
        // update no entry.
        if(addr == null || addr.length != 4) {
            return null;
        }
        NlHostStats counter = null;
        TreeNode node = index.findPath(addr);
        if(node != null) {
            // A negative node index means no entry exists yet; the slot returned by add is stored
            // so that later frames reuse it.
            if(node.index < 0) {
                counter = new NlHostStats(addr);
                node.index = add(counter);
            }
            else {
                counter = (NlHostStats)entries[node.index];
            }
        }
        if(counter != null) {
            // The shared clock advances on every lookup, so the latest host seen carries the
            // highest timestamp.
            counter.setTimestamp(++clock);
        }
        return counter;
    }
}
