/*
 * Counts traffic for each pair of a four-byte host address and a protocol id path, walking every
 * layer of a frame's packet chain. For each layer, update counts the frame as incoming for the
 * destination host and as outgoing for the source host, so one frame touches two entries per
 * layer. lookupProtocolPair writes the address bytes and the path into a preallocated int key
 * chosen by path length, then finds or creates the ProtocolMatrixEntry through the inherited tree
 * and table. The constructor installs the directory and address map shared by all
 * ProtocolMatrixEntry objects.
 */
package com.bridalix.probe.stats;

import com.bridalix.probe.lookup.TreeNode;
import com.bridalix.probe.packet.EthernetFrame;
import com.bridalix.probe.packet.Packet;

/**
 * This class collects protocol statistics of incoming frames. Each protocol
 * used by addresses is kept as an entry in the table.
 */

public class ProtocolCollector extends AbstractEntryMap {
    /**
     * Two dimensional (jagged) array for key buffers.
     */

    private int[][] keyBuffers;


    /**
     * Both arguments are checked before either static setter runs, so a failed call leaves the
     * entry class unchanged.
     */
    public ProtocolCollector(ProtocolDirectory protocolDirectory,
        VendorResolver addressMap) {
        if (protocolDirectory == null) {
            throw new IllegalArgumentException(
                "Protocol directory is NULL");
        }

        if (addressMap == null) {
            throw new IllegalArgumentException("Address map is NULL");
        }

        ProtocolMatrixEntry.setProtocolDirectory(protocolDirectory);
        ProtocolMatrixEntry.setAddressMap(addressMap);

        /*
         * Create a jagged array of integers for the key buffers. The largest
         * index element array currenly defined is [9] with the length of 14.
         */

        keyBuffers = new int[10][];

        // Buffer i holds the key for a path of i + 1 ids, that is 5 + i ints; for example the path
        // {1, 2048, 6} uses buffer 2, seven ints long.
        for (int i = 0; i < keyBuffers.length; i++) {
            /*
             * The count of integers in each buffer is 4 (IP address) + the
             * number of protocol components, which is at least 1.
             */

            keyBuffers[i] = new int[4 + 1 + i];
        }
    }


    public final void update(EthernetFrame frame) {
        if (frame == null) {
            return;
        }

        Packet packet = frame.getPacket();

        if (packet != null) {
            // Addresses come from the root packet once and are reused for every layer, so all
            // layers of a frame are keyed by the root's addresses.
            byte[] src = packet.getSourceAddress();
            byte[] dst = packet.getDestAddress();
            Stats entry;

            /*
             * Go through each protocol component and collect stats for each of
             * them.
             */

            while (packet != null) {
                // Each layer's path keys its own entries, so a frame whose packet chain has three
                // layers updates up to six entries.
                int[] path = packet.getPath();

                /* incoming: counter 0 holds the packets, counter 2 the octets */
                if ((entry = lookupProtocolPair(dst, path)) != null) {
                    entry.counters[ProtocolMatrixEntry.IN_PACKETS]++;
                    entry.counters[ProtocolMatrixEntry.IN_OCTETS] +=
                            frame.getLength();
                }

                /* outgoing: counter 1 holds the packets, counter 3 the octets */
                if ((entry = lookupProtocolPair(src, path)) != null) {
                    entry.counters[ProtocolMatrixEntry.OUT_PACKETS]++;
                    entry.counters[ProtocolMatrixEntry.OUT_OCTETS] +=
                            frame.getLength();
                }

                // The walk ends when getNext returns null.
                packet = packet.getNext();
            }
        }
    }


    private final ProtocolMatrixEntry lookupProtocolPair(byte[] hostAddress,
        int[] protocolPath) {
        // A null or non-four-byte address, or a null path, is not counted.
        if (hostAddress == null || hostAddress.length != 4 || protocolPath == null) {
            return null;
        }

        TreeNode node;
        ProtocolMatrixEntry entry = null;
        // The buffer is chosen so its length is exactly 4 plus the path length, leaving no stale
        // slots in the key; this needs a path of one to ten ids.
        int[] pathKey =
                keyBuffers[protocolPath.length - 1];

        // Masking turns signed bytes into 0 to 255, so byte 0xC0 becomes 192 instead of -64.
        pathKey[0] = hostAddress[0] & 0xFF;
        pathKey[1] = hostAddress[1] & 0xFF;
        pathKey[2] = hostAddress[2] & 0xFF;
        pathKey[3] = hostAddress[3] & 0xFF;

        for (int i = 0; i < protocolPath.length; i++) {
            pathKey[i + 4] = protocolPath[i];
        }

        /*
         * First check if the entry exists in the tree. If it does use it,
         * otherwise create a new entry, add it in the tree and do update its
         * statistics
         */

        node = index.findPath(pathKey);

        if (node != null) {
            // A negative index means the tree made a fresh node; the new entry is added and its
            // table position stored for later frames.
            if (node.index < 0) {
                entry = new ProtocolMatrixEntry(hostAddress, protocolPath);
                node.index = this.add(entry);
            }
            else {
                entry = (ProtocolMatrixEntry) entries[node.index];
            }
        }

        /* update the timestamp, if entry is not NULL */

        if (entry != null) {
            // Pre-increment gives each touched entry a larger stamp than any earlier one, marking
            // recency.
            entry.setTimestamp(++clock);
        }

        return entry;
    }

}
