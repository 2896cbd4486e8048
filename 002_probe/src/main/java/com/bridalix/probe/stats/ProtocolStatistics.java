package com.bridalix.probe.stats;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Keeps statistics about the protocol of network traffic, i.e. IP/TCP/HTTP
 * 
 */
public class ProtocolStatistics extends Stats {

    // Protocol ids identifying this protocol
    private int[] protocolIds = null;

    static final int FLAG_NONE = 0;		
    static final int FLAG_SET = 1;
    

    // Lookup protocol directory
    private static ProtocolDirectory directory = null;
    
    // This is the lookup result, may not be initialized
    private ProtocolEntry protocol = null;
    
    
    /**
     * Return a list of protocol ids that represent this protocol.
     */
    public int[] getProtocolIds() {
        return this.protocolIds;
    }
    
    /**
     * Return description of this protocol.
     */
    public String getProtocolDescription() {
        if (this.protocol != null) {
            return this.protocol.getDescription();
        }
        return "";
    }
    
    /**
     * Write a ascii representation of this entry to the specified stream, this
     * method should be used to dump data to disk.
     * 
     * @throws IOException if the operation fails for some reason
     */
    public void writeTo(String fields, String separator, DataOutputStream stream)
    throws IOException {
        if(fields == null || fields.trim().length() == 0) {
            return;
        } else if (stream == null) {
            return;
        }
        
        // Check separator
        if (separator == null || separator.length() == 0) {
            // Use default
            separator = ",";
        }
        
        // Write fields
        StringTokenizer tokens = new StringTokenizer(fields, ",");
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken().trim(); 
            
            if(token.equalsIgnoreCase("index")) {
                stream.writeBytes(this.getIndex() + "");
            } else if (token.equalsIgnoreCase("protocolId")) {
                stream.writeBytes(this.getProtocolIdString());
            } else if (token.equalsIgnoreCase("protocolName")) {
                stream.writeBytes(this.getProtocolName());
            } else if (token.equalsIgnoreCase("protocolDescription")) {
                stream.writeBytes(this.getProtocolDescription());
            } else if (token.equalsIgnoreCase("packets")) {
                stream.writeBytes(this.getPackets() + "");
            } else if (token.equalsIgnoreCase("octets")) {
                stream.writeBytes(this.getOctets() + "");
            } else if (token.equalsIgnoreCase("application")) {
                stream.writeBytes(this.isApplication() ? "yes" : "no");
            }
            
            if (tokens.hasMoreTokens()) {
                stream.writeBytes(separator);
            }
        }
    }
    
    // Get protocol ID
    public String getProtocolIdString() {
        if (this.protocol != null) {
            return this.protocol.getIdString();
        }
        return "";
    }
    
	/**
	 * Create statistics entry for the specified protocol.
	 */
	public ProtocolStatistics(int[] protocolId) {
	    super();
	    
		// Just in case...
		if(protocolId == null) {
			throw new IllegalArgumentException("protocolId is NULL");
		} else if(directory == null) {
			throw new IllegalArgumentException("ProtocolDirectory is not set yet");
		}
		
		// Set counters and labels
		this.counters = new long[2];
		this.labels = new String[1];
		
		// Set protocol ids
		this.protocolIds = protocolId.clone();
		
		// Get protocol
		this.protocol = directory.findProtocol(this.protocolIds);
	}
	
	/**
	 * Set the directory for this statistics.
	 */
	public static void setDirectory(ProtocolDirectory directory) {
		ProtocolStatistics.directory = directory;
	}
	
	/**
	 * Get text representation of this entry.
	 */
	public String toString() {
        return this.format("index,protocolId,protocolName,protocolDescription,packets,octets", ",");
	}
	
	/**
	 * Return number of counted packets.
	 */
	public long getPackets() {
		return this.counters[0];
	}
	
	// Get protocol name - TCP, UDP etc.
	public String getProtocolName() {
	    if (this.protocol != null) {
	        return this.protocol.getProtocolName();
	    }
	    return "";
	}
	
	/**
	 * Tells whether this protocol is a application/leaf node.
	 */
	public boolean isApplication() {
		// A last id of -1 marks an application node.
		if (this.protocolIds[this.protocolIds.length-1] == -1) {
			return true;
		}
		
		// Get from protocol directory
		if (this.protocol != null) {
		    return this.protocol.isLeaf();
		}
		
		// Could not find protocol, assume an app
		return true;
	}
	
	/**
	 * Return as xml.
	 */
	public String toXml() throws OutOfMemoryError {
		StringBuffer xml = new StringBuffer(300);
		xml.append("<Pr:Protocol xmlns:Pr='http://www.bridalix.com/protocolstat'>");
		xml.append("<Pr:TimeStamp>");
		xml.append(this.getTimestamp());
		xml.append("</Pr:TimeStamp>");
		xml.append("<Pr:ProtocolName>");
		xml.append(this.getProtocolName());
		xml.append("</Pr:ProtocolName>");
		xml.append("<Pr:ProtocolId>");
		xml.append(this.getProtocolIdString());
		xml.append("</Pr:ProtocolId>");
		xml.append("<Pr:ProtocolDescription>");
		xml.append(this.getProtocolDescription());
		xml.append("</Pr:ProtocolDescription>");
		xml.append("<Pr:Packets>");
		xml.append(this.getPackets());
		xml.append("</Pr:Packets>");
		xml.append("<Pr:Octets>");
		xml.append(this.getOctets());
		xml.append("</Pr:Octets>");
		xml.append("</Pr:Protocol>");
		return xml.toString();
	}

	
	/**
	 * Return number of octets/bytes counted.
	 */
	public long getOctets() {
		return this.counters[1];
	}
}
