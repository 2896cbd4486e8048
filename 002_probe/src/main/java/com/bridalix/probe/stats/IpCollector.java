/*
 * Counts packets and octets for each ordered pair of four-byte source and destination addresses
 * taken from a frame's root packet. update passes the pair to lookupIpPair, which builds an
 * eight-byte key, finds or creates the matching NlMatrixEntry through the inherited index tree and
 * entry table, and stamps it with the next clock value before update bumps its counters. The
 * constructor installs the address map used by every NlMatrixEntry.
 */
package com.bridalix.probe.stats;

import com.bridalix.probe.lookup.TreeNode;
import com.bridalix.probe.packet.EthernetFrame;
import com.bridalix.probe.packet.Packet;

public class IpCollector extends AbstractEntryMap {
    /**
     * Search key reused for every lookup, source bytes in 0 to 3 and destination bytes in 4 to 7,
     * so no key is allocated per frame.
     */
    private byte[] key = new byte[8];


    /**
     * Creates a new collector and sets the address map to be used by its
     * entries.
     */

    public IpCollector(VendorResolver addressMap) {
        if (addressMap != null) {
            NlMatrixEntry.setAddressMap(addressMap);
        }
        else {
            throw new IllegalArgumentException("Address map is NULL");
        }
    }


    /**
     * Internal method to find the entry for the given statistics. Before
     * returning entry, the timestamp field of the entry is set to the next
     * clock value.
     */

    private final NlMatrixEntry lookupIpPair(byte[] srcAddress, byte[] dstAddress) {
        // A null address or one that is not four bytes long, for example a sixteen-byte one,
        // yields null, so such packets are not counted.
        if (srcAddress != null && srcAddress.length == 4 && dstAddress != null
            && dstAddress.length == 4) {
            TreeNode node;
            NlMatrixEntry entry = null;

            /* Create a search key from the address bytes */

            System.arraycopy(srcAddress, 0, key, 0, 4);
            System.arraycopy(dstAddress, 0, key, 4, 4);
            // The key array is reused, so the tree gets the same array object on every call.
            node = index.findPath(key);

            if (node != null) {
                // A negative index marks a tree node with no entry yet; the new entry is appended
                // with add and its table position stored in the node, so the next frame for the
                // same pair reuses it.
                if (node.index < 0) {
                    entry = new NlMatrixEntry(srcAddress, dstAddress);
                    node.index = add(entry);
                }
                else {
                    entry = (NlMatrixEntry) entries[node.index];
                }
            }

            /* update the timestamp, if entry is not NULL */

            if (entry != null) {
                // Pre-increment gives each touched entry a larger stamp than any earlier one, so
                // stamps order entries by recency.
                entry.setTimestamp(++clock);
            }

            return entry;
        }

        return null;
    }


    /**
     * Given a packet structure, tries to create a map key from the address
     * pair and finds the entry representing those addresses. If the entry is
     * found, its counters are increased. This method also sets a timestamp to
     * the entry to show its recency in access.
     * 
     * @param frame
     *            the incoming frame for collecting its statistics.
     */

    public final void update(EthernetFrame frame) {
        if (frame == null) {
            return;
        }

        Stats entry;

        // relationship table only collects IP packets
        Packet packet = frame.getPacket();

        if (packet != null) {
            if ((entry = lookupIpPair(packet.getSourceAddress(), packet
                .getDestAddress())) != null) {
                /* counter 0 holds the packets, counter 1 the octets */
                entry.counters[NlMatrixEntry.PACKETS_INDEX]++;
                // Octets count the whole frame length, not only the root packet.
                entry.counters[NlMatrixEntry.OCTETS_INDEX] += frame.getLength();
            }
        }
    }
}
