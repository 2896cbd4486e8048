/*
 * Keeps one ConversationStatistics entry for each source address, destination address and protocol
 * path seen in traffic. update walks the chain of nested packets in a frame and passes each
 * packet's path, together with the outer packet's two addresses, to findEntry. findEntry builds an
 * integer key from these and looks it up in the inherited index tree. The tree node's index slot
 * holds the entry's position in the inherited entries array, or is negative until an entry has
 * been added for that key.
 */
package com.bridalix.probe.stats;

import com.bridalix.probe.lookup.TreeNode;
import com.bridalix.probe.packet.EthernetFrame;
import com.bridalix.probe.packet.Packet;

/**
 * Application layer traffic matrix, keyed by source address, destination
 * address and protocol path.
 */
public class AlMatrixTable extends AbstractEntryMap {

    /**
     * These are key buffers, not counters: slot i holds an array of length 9+i, which fits 8
     * address values and a path of i+1 protocols, so paths of up to 10 protocols need no new
     * allocation.
     */
    private int[][] keyBuffers;

    public AlMatrixTable(ProtocolDirectory protocolDirectory, VendorResolver addressMap) {
        super();
        if (addressMap == null) {
            throw new IllegalArgumentException("Address map is null");
        }
        // These are static setters, so the directory and map are shared by every
        // ConversationStatistics, and a second table built later replaces them for all of them.
        ConversationStatistics.setProtocolDirectory(protocolDirectory);
        ConversationStatistics.setAddressMap(addressMap);
        // Reusable lookup keys: 8 address bytes followed by the protocol path
        keyBuffers = new int[10][];
        for (int i = 0; i < keyBuffers.length; i++) {
            keyBuffers[i] = new int[9 + i];
        }

    }

    /**
     * Finds the ConversationStatistics entry for the specified source address,
     * destination address and protocol path, creating it if needed, and
     * stamps it with the next clock value.
     * <br>The method returns null
     * if the source or dest addresses or the protocols are not valid
     */
    private ConversationStatistics findEntry(byte[] sourceAddress, byte[] destAddress, int[] protocols) {
        // Only 4-byte addresses and a non-empty path are accepted; anything else gives null, and
        // update then counts nothing for that packet.
        if (sourceAddress == null || sourceAddress.length != 4 || destAddress == null || destAddress.length != 4 || protocols == null || protocols.length == 0) {
            return null;
        }
        int[] key;
        // Example: a 3-protocol path reuses keyBuffers[2], which has length 11: eight address values
        // and three protocols. A path of 11 or more gets a new array of 8 plus its length.
        if (protocols.length <= keyBuffers.length) {
            key = keyBuffers[protocols.length - 1];
        } else {
            key = new int[8 + protocols.length];
        }
        // The bytes are masked to 0 to 255 so the key values keep below them the unset key that
        // TreeNode uses.
        key[0] = sourceAddress[0] & 0xFF;
        key[1] = sourceAddress[1] & 0xFF;
        key[2] = sourceAddress[2] & 0xFF;
        key[3] = sourceAddress[3] & 0xFF;
        key[4] = destAddress[0] & 0xFF;
        key[5] = destAddress[1] & 0xFF;
        key[6] = destAddress[2] & 0xFF;
        key[7] = destAddress[3] & 0xFF;
        for (int i = 0; i < protocols.length; i++) {
            key[i + 8] = protocols[i];
        }

        ConversationStatistics stats = null;
        TreeNode node = this.index.findPath(key);

        if (node != null) {

            // A negative index means this key's node was just created, or has never been given an
            // entry, so a new entry is added and its position is stored back on the node.
            if (node.index < 0) {
                stats = new ConversationStatistics(sourceAddress, destAddress, protocols);
                node.index = this.add(stats);
            } else {
                stats = (ConversationStatistics) super.entries[node.index];
            }
        }
        if (stats != null) {
            // The pre-increment gives every lookup a stamp larger than any earlier one, so the
            // stamp records how recently the entry was used.
            stats.setTimestamp(++clock);
        }
        return stats;
    }

    /**
     * Updates the statistics in the matching table entries for each packet
     * of the frame.
     */
    public void update(EthernetFrame frame) {
        if (frame == null) {
            return;
        }
        Packet packet = frame.getPacket();
        if (packet == null) {
            return;
        }
        // Both addresses come from the outermost packet and are reused for every nested packet, so
        // the inner layers are counted under the outer packet's addresses.
        byte[] src = packet.getSourceAddress();
        byte[] dest = packet.getDestAddress();
        while (packet != null) {
            ConversationStatistics stats = this.findEntry(src, dest, packet.getPath());
            if (stats != null) {
                // Each layer adds one packet and its own getLength to its own entry, so a frame
                // carrying three nested packets updates three entries.
                ++stats.counters[ConversationStatistics.PACKETS_INDEX]; // Number of packets
                stats.counters[ConversationStatistics.OCTETS_INDEX] += packet.getLength(); // Number of bytes
            }
            // Advance to the next packet
            packet = packet.getNext();
        }

    }
}
