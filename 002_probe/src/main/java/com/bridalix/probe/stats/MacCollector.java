/*
 * Counts packets and octets for each ordered pair of six-byte source and destination hardware
 * addresses read directly from the Ethernet frame. update passes the pair to lookupMacPair, which
 * builds a twelve-byte key, finds or creates the MacMatrixEntry through the inherited index tree
 * and entry table, and stamps it with the next clock value. The constructor installs the address
 * map shared by all MacMatrixEntry objects.
 */
package com.bridalix.probe.stats;

import com.bridalix.probe.lookup.TreeNode;
import com.bridalix.probe.packet.EthernetFrame;

public class MacCollector extends AbstractEntryMap {
    /**
     * Key reused for every lookup: source bytes in 0 to 5, destination bytes in 6 to 11.
     */
    private byte[] keyBuffer = new byte[12];


    /**
     * Creates a new collector and sets the address map to be used by its
     * entries.
     */

    public MacCollector(VendorResolver addressMap) {
        if (addressMap != null) {
            MacMatrixEntry.setAddressMap(addressMap);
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

    private MacMatrixEntry lookupMacPair(byte[] srcAddress, byte[] dstAddress) {
        // A null address or one that is not six bytes long yields null, so that frame is not
        // counted.
        if (srcAddress != null && srcAddress.length == 6 && dstAddress != null
            && dstAddress.length == 6) {
            TreeNode node;
            MacMatrixEntry entry = null;

            /* Create a search key from the address bytes */

            System.arraycopy(srcAddress, 0, keyBuffer, 0, 6);
            System.arraycopy(dstAddress, 0, keyBuffer, 6, 6);
            node = index.findPath(keyBuffer);

            if (node != null) {
                // A negative index marks a new tree node; the entry is created, added, and its
                // table position stored so later frames reuse it.
                if (node.index < 0) {
                    entry = new MacMatrixEntry(srcAddress, dstAddress);
                    node.index = add(entry);
                }
                else {
                    entry = (MacMatrixEntry) entries[node.index];
                }
            }

            /* update the timestamp, if entry is not NULL */

            if (entry != null) {
                // Pre-increment makes this stamp larger than every earlier one, so stamps order
                // entries by last use.
                entry.setTimestamp(++clock);
            }

            return entry;
        }

        return null;
    }


    /**
     * Given a frame structure, tries to create a map key from the address pair
     * and finds the entry representing those addresses. If the entry is found,
     * its counters are increased. This method also sets a timestamp to the
     * entry to show its recency in access.
     */

    public final void update(EthernetFrame frame) {
        if (frame == null) {
            return;
        }

        Stats entry;

        if ((entry = lookupMacPair(frame.getSourceAddress(), frame
            .getDestAddress())) != null) {
            /* counter 0 holds the packets, counter 1 the octets */
            entry.counters[MacMatrixEntry.PACKETS_INDEX]++;
            // Octets count the full frame length as reported by the frame.
            entry.counters[MacMatrixEntry.OCTETS_INDEX] += frame.getLength();
        }
    }
}
