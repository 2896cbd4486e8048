/*
 * Tracks a conversation between two Ethernet addresses at the MAC layer, with packets in slot 0
 * and octets in slot 1 of the inherited counters. The constructor requires both addresses to be
 * exactly 6 bytes and a static VendorResolver to have been installed with setAddressMap. It stores
 * raw copies of the addresses rather than resolved objects, so vendor names are looked up in the
 * current map on every call. writeTo and toXml format the addresses with Stats.formatMac together
 * with the counters.
 */
package com.bridalix.probe.stats;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * A class for tracking an end-to-end coversation between two systems at the MAC layer
 * using Ethernet addresses.
 */
public class MacMatrixEntry extends Stats {

    /**
     * Index of the source-to-destination packets.
     */
    static final int PACKETS_INDEX = 0;
    /**
     * Index of the source-to-destination octets.
     */
    static final int OCTETS_INDEX = 1;

    /**
     * Source address.
     */
    private byte[] srcAddress;
    /**
     * Destination address.
     */
    private byte[] dstAddress;

    /**
     * Address lookup to match addresses to vendors.
     */
    private static VendorResolver addressMap;

    /**
     * Writes the specified type of output (comma-delimited, tab delimited etc) to the
     * datastream.
     * @param type A string listing all fields to be written.
     * @param sep The separator used to separate individual records.
     * @param stream The datastream to write the information to.
     * @throws IOException Throws an exception if the data cannot be streamed to the client
     * successfully.
     */
    public void writeTo(String type, String sep, DataOutputStream stream) throws IOException {
        // type and/or stream cannot be null
        if((type == null) || (type.trim().length() == 0)) {
            // A null type list or one holding only whitespace writes nothing.
            return;
        }
        if((stream == null)) {
            return;
        }
        // make sure a separator exists
        if(sep == null || sep.length() == 0) {
            sep = ","; // default separator
        }
        // parse type
        StringTokenizer tokens = new StringTokenizer(type, ",");
        // Field names are split on commas whatever the separator is.
        while(tokens.hasMoreTokens()) {
            String token = tokens.nextToken().trim();
            if(token.equalsIgnoreCase("index")) {
                stream.writeBytes("" + getIndex());
            }
            else if(token.equalsIgnoreCase("srcAddress")) {
                stream.writeBytes(Stats.formatMac(getSrcAddress()));
            }
            else if(token.equalsIgnoreCase("srcVendor")) {
                // The vendor is resolved at write time, so it reflects the map installed at that
                // moment.
                stream.writeBytes(getSrcVendor());
            }
            else if(token.equalsIgnoreCase("dstAddress")) {
                stream.writeBytes(Stats.formatMac(getDstAddress()));
            }
            else if(token.equalsIgnoreCase("dstVendor")) {
                stream.writeBytes(getDstVendor());
            }
            else if(token.equalsIgnoreCase("packets")) {
                stream.writeBytes("" + getPackets());
            }
            else if(token.equalsIgnoreCase("octets")) {
                stream.writeBytes("" + getOctets());
            }
            // Unknown tokens write nothing but still get a separator, e.g. "index,foo,octets"
            // gives "3,,1500".
            if(tokens.hasMoreTokens()) {
                stream.writeBytes(sep);
            }
        }
    }

    /**
     * Constructs a new conversation measurement for two MAC addresses.
     * Packets and octets associated with the conversation are initialized to 0.
     *
     * @param src The source address.
     * @param dst The destination address.
     * @exception IllegalArgument Thrown for a invalid addresses; invalid addresses may
     * be NULL or not 6 bytes long.
     */
    public MacMatrixEntry(byte[] src, byte [] dst) {
        // Each address is checked for null first and then for an exact length of 6 bytes; a 4-byte
        // source fails with "source address has invalid length: 4".
        if(src != null) {
            if(src.length == 6) {
                ;
            }
            else {
                throw new IllegalArgumentException("source address has invalid length: " + src.length);
            }
        }
        else {
            throw new IllegalArgumentException("source address is NULL");
        }
        if(dst != null) {
            if(dst.length == 6) {
                ;
            }
            else {
                throw new IllegalArgumentException("destination address has invalid length: "
                                                   + dst.length);
            }
        }
        else {
            throw new IllegalArgumentException("destination address is NULL");
        }
        // The map is checked only after both addresses are valid, so address errors take
        // precedence.
        if(addressMap == null) {
            throw new IllegalArgumentException("Address map has not been set");
        }
        // Both counters start at zero.
        counters = new long[2];
        // The clones keep the caller's arrays from changing this conversation's endpoints
        // afterwards.
        srcAddress = src.clone();
        dstAddress = dst.clone();
    }

    /**
     * Returns the number of packets sent from source to destination.
     *
     * @return The packet count.
     */
    public long getPackets() {
        return counters[PACKETS_INDEX];
    }

    /**
     * Sets the address map used for mapping an address to a vendor.
     * @param map The address map associated with the probe's active network interface.
     * @throw IllegalArgument Throwns an exception if the map is NULL.
     */
    static void setAddressMap(VendorResolver map) {
        // Null is rejected, so once set the map can be replaced but never cleared.
        if(map != null) {
            addressMap = map;
        }
        else {
            throw new IllegalArgumentException("Address map is NULL");
        }
    }

    /**
     * Returns the vendor of the source address.
     *
     * @return The vendor.
     */
    public String getSrcVendor() {
        // Looked up on each call in whichever map is current; setAddressMap calls made after
        // construction change the result.
        return addressMap.getVendor(srcAddress);
    }

    /**
     * Returns the vendor of the destination address.
     *
     * @return The vendor.
     */
    public String getDstVendor() {
        return addressMap.getVendor(dstAddress);
    }

    /**
     * Returns the source MAC address.
     *
     * @return The MAC address.
     */
    public byte[] getSrcAddress() {
        // Returns the internal copy directly, so changing the returned array changes this entry's
        // source address.
        return srcAddress;
    }

    /**
     * Returns the destination MAC address.
     *
     * @return The MAC address.
     */
    public byte[] getDstAddress() {
        // Also returns the internal copy, not a fresh array.
        return dstAddress;
    }

    /**
     * Retrieves a representation this object's state in XML-format.
     * @return String The XML-formatted string.
     * @exception OutOfMemoryError Thrown if not enough memory exists to maniplate
     * this object's state. 
     */
    public String toXml() throws OutOfMemoryError {
        // 300 is only the starting capacity; the buffer grows as needed.
        StringBuffer xml = new StringBuffer(300);
        // Unlike the network-layer entry, no vendor or host-name elements are written here.
        xml.append("<Ma:Matrix xmlns:Ma='http://www.probe.example/matrixstat'>");
        xml.append("<Ma:TimeStamp>");
        xml.append(getTimestamp());
        xml.append("</Ma:TimeStamp>");
        xml.append("<Ma:SrcAddress>");
        xml.append(Stats.formatMac(getSrcAddress()));
        xml.append("</Ma:SrcAddress>");
        xml.append("<Ma:DstAddress>");
        xml.append(Stats.formatMac(getDstAddress()));
        xml.append("</Ma:DstAddress>");
        xml.append("<Ma:Packets>");
        xml.append(getPackets());
        xml.append("</Ma:Packets>");
        xml.append("<Ma:Octets>");
        xml.append(getOctets());
        xml.append("</Ma:Octets>");
        xml.append("</Ma:Matrix>");
        return xml.toString();
    }

    /**
     * Returns then number of octets sent from source to destination.
     *
     * @return The octet count.
     */
    public long getOctets() {
        return counters[OCTETS_INDEX];
    }
}
