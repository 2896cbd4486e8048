package com.bridalix.probe.stats;

import com.bridalix.probe.lookup.TreeNode;
import com.bridalix.probe.packet.EthernetFrame;

/**
 * Host statistics map for keeping track of UNIQUE hosts.
 */
public class HostMap extends AbstractEntryMap {
	
	/**
	 * Create host map specifying address map. The data from the address map
	 * will be later used to translate byte addresses to textual form, for
	 * use in reports etc.
	 */
	public HostMap(VendorResolver map) {
		if(map != null) {
		    HostStatistics.setAddressMap(map);
		} else {
			throw new IllegalArgumentException("Address map is NULL");
		}
	}
	
	/**
	 * Update the host map based on the specified frame.
	 */
	public final void update(EthernetFrame frame) {
		if(frame == null) {
			return;
		}
		
		HostStatistics host = null;
		int length = frame.getLength();
		
		// Update destination statistics (received packets and octets)
		host = this.getOrCreateEntry(frame.getDestAddress());
		if( host != null ) {
			host.counters[HostStatistics.IN_PACKETS] += 1;
			host.counters[HostStatistics.IN_OCTETS] += length;
		}
		
		// Update source statistics (sent packets and octets)
		host = this.getOrCreateEntry(frame.getSourceAddress());
		if( host != null ) {
			host.counters[HostStatistics.OUT_PACKETS] += 1;
			host.counters[HostStatistics.OUT_OCTETS] += length;
			// Sent packets and octets per frame type
			switch(frame.getFrameType()) {
				case EthernetFrame.TYPE_MULTICAST:
					host.counters[HostStatistics.MULTICAST_PACKETS] += 1;
					host.counters[HostStatistics.MULTICAST_OCTETS] += length;
					break;
				case EthernetFrame.TYPE_BROADCAST:
					host.counters[HostStatistics.BROADCAST_PACKETS] += 1;
					host.counters[HostStatistics.BROADCAST_OCTETS] += length;
					break;
			}
		}
	}
	
	/**
	 * Get or create statistics entry for the specified address.
	 */
	private HostStatistics getOrCreateEntry(byte[] address) {
	    HostStatistics entry = null;
		TreeNode node = this.index.findPath(address);
		if(node != null) {
			if(node.index < 0) {
				// Entry does not exist, create and add it.
				entry = new HostStatistics(address);
				node.index = this.add(entry);
			} else {
				// Get existing entry
				entry = (HostStatistics)this.entries[node.index];
			}
		}
		if (entry != null) {
		    entry.setTimestamp(this.clock += 1);
		}
		return entry;
	}
}
