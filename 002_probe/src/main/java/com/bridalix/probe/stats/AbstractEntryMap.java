package com.bridalix.probe.stats;

import com.bridalix.probe.lookup.PatternTree;
import com.bridalix.probe.packet.EthernetFrame;

public abstract class AbstractEntryMap {
	// Data index
	protected PatternTree	index	= new PatternTree();

	// Entries in data
	protected Stats[]		entries	= new Stats[100];
	private int lastIndex = -1;

	// Last timestamp
	protected static long	clock	= 0;


	/**
	 * Get entries since last timestamp.
	 * 
	 * @param timestamp the timestamp to get entries since, the new timestamp
	 *                  will be returned in the timestamp[0] to save operation
	 *                  calls. If <code>null</code> pass in the whole
	 *                  data set.
	 * @return the entries that are newer than the timestamp[0]
	 */
	public Stats[] getEntriesSince(long[] timestamp) {
	    Stats[] newer = new Stats[this.lastIndex + 1];
	    
		long since = 0;
		if (timestamp != null && timestamp.length == 1) {
			since = timestamp[0]; 
		}
		
		int pos = 0;
		for (int i = 0; i <= this.lastIndex; i++) {
		    if (this.entries[i] != null) {
		        if (this.entries[i].getTimestamp() > since) {
					newer[pos++] = this.entries[i];
				}
			}
		}
		
		if (timestamp != null && timestamp.length == 1) {
			// Get the last timestamp processed
			timestamp[0] = this.clock;
	
		}
		
		Stats[] result = new Stats[pos];
		System.arraycopy(newer, 0, result, 0, pos);

		return result;
	}

	
	/**
	 * Clean up list.
	 */
	public void clear() {
		this.index.reset();
		this.entries = new Stats[100];
		this.lastIndex = -1;
		this.clock = 0;
		Runtime.getRuntime().gc();
	}

	/**
	 * Get statistics entry.
	 */
	public final Stats getEntry(int index) {
		if(index >= 0 && index < this.entries.length) {
			return this.entries[index];
		}
		return null;
	}

	/**
	 * Get statistics entry for specified address.
	 */
	public Stats getEntry(byte[] address) {
		if( address != null ) {
			return this.getEntry(this.index.findPath(address).index);
		}
		
		return null;
	}

	/**
	 * Update this data map.
	 */
	public abstract void update(EthernetFrame frame);

	/**
	 * Add a statistics entry to the map, it is normally done in the update
	 * method.
	 */
	public int add(Stats stats) {
		this.lastIndex++;
		stats.setIndex(this.lastIndex);
		stats.setTimestamp(this.clock += 1);
		if(this.lastIndex >= this.entries.length) {
			// We need to increment entry array
		  	Stats[] larger = new Stats[this.lastIndex + 100];
			System.arraycopy(this.entries, 0, larger, 0, this.lastIndex);
			this.entries = larger;
		}
		this.entries[this.lastIndex] = stats;
		return this.lastIndex;
	}
}
