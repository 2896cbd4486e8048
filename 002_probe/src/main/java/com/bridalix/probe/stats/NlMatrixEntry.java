/*
 * Tracks one network-layer conversation between a source and a destination host as two counters in
 * the inherited counters array: slot 0 holds packets and slot 1 holds octets, as the constants
 * PACKETS_INDEX and OCTETS_INDEX say. Both addresses are resolved once, at construction,
 * through a static VendorResolver that setAddressMap must install before the first instance is
 * built. The getters read the stored Address objects and the counters, and writeTo and toXml only
 * format what those getters return.
 */
package com.bridalix.probe.stats;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * A class for tracking an end-to-end coversation between two hosts.
 */
public class NlMatrixEntry extends Stats {

    /**
     * Index of the source-to-destination packets.
     */
    static final int PACKETS_INDEX = 0;
    /**
     * Index of the source-to-destination octets.
     */
    static final int OCTETS_INDEX = 1;

    /**
     * The source address.
     */
    private Address source;
    /**
     * Destination address.
     */
    private Address destination;

    /**
     * Shared by every instance and read only in the constructor, so replacing it later affects new
     * entries only; existing entries keep the Address objects they already resolved.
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
            // A null type list or one holding only whitespace writes nothing at all.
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
        // Field names are always split on commas whatever sep is, and StringTokenizer skips empty
        // tokens, so "index,,packets" yields two fields.
        while(tokens.hasMoreTokens()) {
            String token = tokens.nextToken().trim();
            if(token.equalsIgnoreCase("index")) {
                stream.writeBytes("" + getIndex());
            }
            else if(token.equalsIgnoreCase("srcHostName")) {
                // writeBytes keeps only the low byte of each char, so names are written as single
                // bytes.
                stream.writeBytes(getSrcHostName());
            }
            else if(token.equalsIgnoreCase("srcAddress")) {
                stream.writeBytes(Stats.formatIp(getSrcAddress()));
            }
            else if(token.equalsIgnoreCase("dstHostName")) {
                stream.writeBytes(getDstHostName());
            }
            else if(token.equalsIgnoreCase("dstAddress")) {
                stream.writeBytes(Stats.formatIp(getDstAddress()));
            }
            else if(token.equalsIgnoreCase("packets")) {
                stream.writeBytes("" + getPackets());
            }
            else if(token.equalsIgnoreCase("octets")) {
                stream.writeBytes("" + getOctets());
            }
            // The separator follows every token except the last, including unknown tokens that
            // wrote nothing, so "index,foo,packets" produces "3,,12" and keeps an empty column.
            if(tokens.hasMoreTokens()) {
                stream.writeBytes(sep);
            }
        }
    }

    /**
     * Constructs a new host-to-host conversation measurement for two hosts. Packets and
     * octets associated with the conversation are initialized to 0. 
     *
     * @param srcAddress IP address of the source host.
     * @param dstAddress IP address of the destination host.
     */
    public NlMatrixEntry(byte[] srcAddress, byte[] dstAddress) {
        // Both addresses are checked before the map, so a null address is reported even when no
        // map has been set.
        if((srcAddress == null) || (dstAddress == null)) {
            throw new IllegalArgumentException("Source or detination address is NULL");
        }
        if(addressMap == null) {
            throw new IllegalArgumentException("Address map is not set");
        }
        // Java zeroes a new long array, so packets and octets both start at 0.
        counters = new long[2];
        // The getters treat a null result as an unresolved address: an empty host name and null
        // address bytes.
        source = addressMap.getEntry(srcAddress);
        destination = addressMap.getEntry(dstAddress);
    }

    /**
     * Returns the number of packets sent from source to destination.
     *
     * @return The packet count.
     */
    public final long getPackets() {
        // Slot 0, named PACKETS_INDEX, holds the packet count.
        return counters[PACKETS_INDEX];
    }

    /**
     * Returns the source host name.
     *
     * @return The host name.
     */
    public final String getSrcHostName() {
        if (source != null) {
            return source.getText();
        } else {
            return "";
        }
    }

    /**
     * Sets the address map used for mapping an address to a host-name.
     * @param map The address map associated with the probe's active network interface.
     * @throw IllegalArgument Throwns an exception if the map is NULL.
     */
    static void setAddressMap(VendorResolver map) {
        // Null is rejected, so once a map has been set it can be replaced but never cleared.
        if(map != null) {
            addressMap = map;
        }
        else {
            throw new IllegalArgumentException("Address map is NULL");
        }
    }

    /**
     * Returns the destination host name.
     *
     * @return The host name.
     */
    public final String getDstHostName() {
        if (destination != null) {
            return destination.getText();
        } else {
            return "";
        }
    }

    /**
     * Returns the source IP Address.
     *
     * @return The IP Address.
     */
    public final byte[] getSrcAddress() {
        if (source != null) {
            return source.getBytes();
        } else {
            return null;
        }
    }

    /**
     * Returns the destination IP Address.
     *
     * @return The IP Address.
     */
    public final byte[] getDstAddress() {
        if (destination != null) {
            return destination.getBytes();
        } else {
            return null;
        }
    }

    /**
     * Retrieves a representation this object's state in XML-format.
     * @return String The XML-formatted string.
     * @exception OutOfMemoryError Thrown if not enough memory exists to maniplate
     * this object's state. 
     */
    public String toXml() throws OutOfMemoryError {
        // 300 is only the starting capacity; the buffer grows if the addresses and names make the
        // text longer.
        StringBuffer xml = new StringBuffer(300);
        // Element order is fixed: timestamp, both addresses, packets, octets, then both host
        // names, each value appended exactly as the getters return it.
        xml.append("<NlMa:NlMatrix xmlns:NlMa='http://www.probe.example/nlmatrixstat'>");
        xml.append("<NlMa:TimeStamp>");
        xml.append(getTimestamp());
        xml.append("</NlMa:TimeStamp>");
        xml.append("<NlMa:SrcAddress>");
        xml.append(Stats.formatIp(getSrcAddress()));
        xml.append("</NlMa:SrcAddress>");
        xml.append("<NlMa:DstAddress>");
        xml.append(Stats.formatIp(getDstAddress()));
        xml.append("</NlMa:DstAddress>");
        xml.append("<NlMa:Packets>");
        xml.append(getPackets());
        xml.append("</NlMa:Packets>");
        xml.append("<NlMa:Octets>");
        xml.append(getOctets());
        xml.append("</NlMa:Octets>");
        xml.append("<NlMa:SrcHostName>");
        xml.append(getSrcHostName());
        xml.append("</NlMa:SrcHostName>");
        xml.append("<NlMa:DstHostName>");
        xml.append(getDstHostName());
        xml.append("</NlMa:DstHostName>");
        xml.append("</NlMa:NlMatrix>");
        return xml.toString();
    }

    /**
     * Returns then number of octets sent from source to destination.
     *
     * @return The octet count.
     */
    public final long getOctets() {
        // Slot 1, named OCTETS_INDEX, holds the octet count.
        return counters[OCTETS_INDEX];
    }
}
