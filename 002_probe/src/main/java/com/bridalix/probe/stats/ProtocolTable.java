/*
 * Counts packets and octets for each protocol path that a frame passes through, keeping one
 * ProtocolStatistics counter per node of the inherited index tree. The constructor installs the
 * protocol directory into ProtocolStatistics as static state before any counter is created. update
 * walks the frame's chain of nested packets through getNext. For every layer that reports a path,
 * it finds the matching node, creates that node's counter on first use, and adds one packet plus
 * that layer's own length.
 */
package com.bridalix.probe.stats;

import com.bridalix.probe.lookup.TreeNode;
import com.bridalix.probe.packet.EthernetFrame;
import com.bridalix.probe.packet.Packet;

/**
 * A map for holding all protocol entries.
 */
public class ProtocolTable extends AbstractEntryMap {

    /**
     * Constructs a new table of protocol counters using the specified protocol directory. 
     *
     * @param directory A directory of all supported protocols, from the physical to the
     * application layer.
     */
    public ProtocolTable(ProtocolDirectory directory) {
        // The directory is stored statically in ProtocolStatistics, so building a second table
        // replaces it for every table.
        if(directory != null) {
            ProtocolStatistics.setDirectory(directory);
        }
        else {
            throw new IllegalArgumentException("Protocol directory is NULL");
        }
    }

    /**
     * Retrieves the packet+octet counter associated with a starting protocol node (e.g. a level
     * within the protocol hierarchy).
     *
     * @param id Id for locating the node in the tree.
     * @return The packet+octet counter, or null if not found.
     */
    private ProtocolStatistics getProtocolCounter(int[] id) {
        if(id == null || id.length == 0) {
            return null;
        }
        ProtocolStatistics counter = null;
        TreeNode node = index.findPath(id);
        if(node != null) {
            // A negative node index means no counter exists yet; the slot returned by add is
            // stored in the node so later lookups reuse the same entry.
            if(node.index < 0) {
                counter = new ProtocolStatistics(id);
                node.index = add(counter);
            }
            else {
                counter = (ProtocolStatistics)entries[node.index];
            }

        }
        if(counter != null) {
            // The shared clock is incremented on every lookup, giving the most recently touched
            // counter the highest timestamp.
            counter.setTimestamp(++clock);
        }
        return counter;
    }

    /**
     * Updates all counters associated with each possible protocol node
     * identified by the frame.
     *
     * @param frame The frame to scan.
     */
    public final void update(EthernetFrame frame) {
        if(frame == null) {
            return;
        }
        Packet packet = frame;
        while(packet != null) {
            // A layer without a path is skipped, but the walk still continues to its inner packet.
            int[] id = packet.getPath();
            if(id != null) {
                ProtocolStatistics counter = getProtocolCounter(id);
                if(counter != null) {
                    // packets
                    counter.counters[0] += 1L;
                    // octets
                    counter.counters[1] += packet.getLength();
                }
            }
            // Octets are counted per layer from packet.getLength(), so a frame of length 60
            // carrying a 40-byte inner packet adds 60 to one counter and 40 to the other.
            packet = packet.getNext();
        }
    }
}
