package com.bridalix.probe.stats;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import com.bridalix.probe.lookup.PatternTree;
import com.bridalix.probe.lookup.RingBuffer;
import com.bridalix.probe.lookup.TreeNode;
import com.bridalix.probe.packet.EthernetFrame;
import com.bridalix.probe.packet.Packet;

public class VendorResolver extends Thread {
	// Addresses waiting to be resolved
	private RingBuffer queue;
	
	// Seen entries
	private PatternTree seenAddresses;
	private Vector entries;

    static class LookupThread extends Thread {
		private Address entry;
		
		LookupThread(Address entry) {
		  this.entry = entry;
		}
		
		public void run() {
			try {
                InetAddress address = null;
                
                // Try to resolve IP address
                address = InetAddress.getByName(entry.getDotted());
                
                // If we can't get a 'real' address, get the address of the local machine
                if(address == null) {
                  address = InetAddress.getLocalHost();
                }
    
			    // Resolve the host name
			    String	hostname		= address.getHostName();
			    
				// Set the text
				entry.setText(hostname.toLowerCase());
			  
			} catch (UnknownHostException e) {
			  System.out.println("UnknownHostException \n\n" + e);
			}
		}
	}
	
	
	// Mac Address and vendor data
	// This provides the actual lookup table for all vendor-related data
	private Hashtable	vendors = null;
	
	
	public VendorResolver(String vendorFile) {
		if(vendorFile == null || vendorFile.trim().length() == 0) {
			throw new IllegalArgumentException("No vendor file is specified");
		}
		
		// Queue of addresses to resolve
		this.queue = new RingBuffer(100);
		this.seenAddresses = new PatternTree();
		this.entries = new Vector(100, 50);

		// Load the vendor file, this may block for quite some time
		this.loadVendorFile(vendorFile);
		
	
		// Start this thread
        this.start();
	}
	
	public Address getEntry(byte[] address) {
        if( address != null ) {
			int pos = this.seenAddresses.findPath(address).index;
			if( pos >= 0 && pos < this.entries.size() ) {
				return (Address)this.entries.elementAt(pos);
			}
		}
		
		return null;
	}
  
	
	/**
	 * Look through the specified Ethernet frame for addresses that need
	 * translating.
	 */
	public void process(EthernetFrame frame) {
        if(frame == null) {
        	return;
        }
		
		Packet packet = frame.getPacket();
        if(packet != null) {
			byte[] addr = packet.getSourceAddress();
			TreeNode node = this.seenAddresses.findPath(addr);
			if(node != null && node.index < 0) {
			  	Address entry = new Address(addr);
				if(this.queue.offer(entry)) {
				  	// Add entry, and set the index back to the one we are saving
					this.entries.addElement(entry);
					node.index = this.entries.size() - 1;
				}
			}
			
			// Seen destination address?
			addr = packet.getDestAddress();
			node = this.seenAddresses.findPath(addr);
			if(node != null && node.index < 0) {
			  	Address entry = new Address(addr);
				if(this.queue.offer(entry)) {
					// Add entry, and set the index back to the one we are saving
					this.entries.addElement(entry);
					node.index = this.entries.size() - 1;
				}
			}
		}
	}
	
	

    /**
	 * Get vendor name for specified ethernet address, returns "Unknown" or
	 * "Multicast" if vendor is not found.
	 */
	public String getVendor(byte[] address) {
		String vendor = "Unknown";
        if(address != null && address.length == 6 && this.vendors != null) {
          	int vendorPrefix = 0;
            vendorPrefix = vendorPrefix | ((address[0] & 0xFF) << 16);
            vendorPrefix = vendorPrefix | ((address[1] & 0xFF) << 8);
            vendorPrefix = vendorPrefix | (address[2] & 0xFF);
            
			vendor = (String) this.vendors.get(new Integer(vendorPrefix));
			if((vendor == null) && (address[0] & 0x01) == 0x01) {
				// No vendor is found, and the first byte is odd num
				vendor = "Multicast";
			} else if(vendor == null) {
			  	vendor = "Unknown";
			}
		}
		return vendor;
	}
	
	/**
	 * Load the vendor file.
	 */
	private void loadVendorFile(String filename) {
		// Create mac address table
		this.vendors = new Hashtable(2000);

        this.vendors.put(new Integer(0x00FFFFFF), "Broadcast");
        
		try (FileInputStream fis = new FileInputStream(filename);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
			if(reader != null) {
			  	String record = null;
				while((record = reader.readLine()) != null) {
					// Skip comments, blank and indented lines, and records with '-' at the third character
					if(!record.startsWith("#") && record.trim().length() != 0 && !record.startsWith(" ") && !record.startsWith("\t") && !record.startsWith("-", 2)) {
						// Read manufacturer
						try {
							StringTokenizer st = new StringTokenizer(record);
							
							// Read network address
							int vendorPrefix = Integer.parseInt(st.nextToken().trim(), 16);
						
							// Skip the two fields before the vendor name
							st.nextToken();
							st.nextToken();
							
							// Read vendor name
							String name = "";
							if(st.hasMoreTokens()) {
								name = st.nextToken("\n").trim();
							}
							
							// Add vendor data to the table
							this.vendors.put(new Integer(vendorPrefix), name);
						} catch(NumberFormatException e) {
							System.out.println("Invalid vendor network address: " + record);
						} catch(NoSuchElementException e) {
							System.out.println("Invalid vendor info: " + record);
						}
					}
				}
			}
		} catch(FileNotFoundException e) {
			System.out.println("Could not open vendor data file: " + filename);
		} catch(IOException e) {
			System.out.println("Problems reading vendor data file: " + filename);
		}
	}
	
	/**
	 * Resolve queued addresses, each in its own thread.
	 */
	public void run() {
		Address address = null;
		
        while(true) {
			// Get entry to resolve
			address = (Address)this.queue.take();
			
			// Process in separate thread to prevent blocking
			new LookupThread(address).start();
		}
	}
}
