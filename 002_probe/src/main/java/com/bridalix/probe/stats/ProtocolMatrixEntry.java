/*
 * Holds traffic statistics for one host address combined with one protocol path, in five counter
 * slots: incoming and outgoing packets, incoming and outgoing octets, and a flag count. Two static
 * collaborators must be installed before any instance is built: the protocol directory and the
 * address map. The constructor resolves the address once and keeps a copy of the protocol id. The
 * protocol name, description, id string and application flag are looked up again in the directory
 * on every call, and writeTo and toString format those values together with the counters.
 */
package com.bridalix.probe.stats;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Network to host matrix protocol statistics.
 */
public class ProtocolMatrixEntry extends Stats {

    /**
     * Number of slots/entries.
     */
    static final int SLOT_COUNT = 5;

    /**
     * Index of the packets received by the host.
     */
    static final int IN_PACKETS = 0;
    /**
     * Index of the packets sent by the host.
     */
    static final int OUT_PACKETS = 1;

    /**
     * Index of the octets received by the host.
     */
    static final int IN_OCTETS = 2;
    /**
     * Index of the octets sent by the host.
     */
    static final int OUT_OCTETS = 3;

    /**
     * Index of the flag counter.
     */
    static final int FLAG_INDEX = 4;

    /**
     * Holds the address mapped to a host-name.
     */
    private Address address;
    /**
     * Holds an identifier for the protocol.
     */
    private int[] protocolId;

    /**
     * A protocol directory that matches packet path IDs with associated descriptions
     * of the network packet.
     */
    private static ProtocolDirectory protocolDirectory;
    /**
     * Address lookup to match IP addresss to host-names.
     */
    private static VendorResolver addressMap;

    /**
     * Returns the path identifier associated with the protocol.
     */
    public int[] getProtocolId() {
        // Returns the internal copy made by the constructor, so a caller that changes it also
        // changes later directory lookups for this entry.
        return protocolId;
    }

    /**
     * Returns the address associated with the statistics.
     *
     * @return The IP address.
     */
    public byte[] getAddress() {
        // The address is null only when the map returned no entry for the constructor's bytes.
        if (address != null) {
            return address.getBytes();
        }
        else {
            return null;
        }
    }

    /**
     * Returns the number of outgoing packets.
     *
     * @return The packet count.
     */
    public long getOutPackets() {
        return counters[OUT_PACKETS];
    }

    /**
     * Returns the description associated with the protocol.
     *
     * @return The description.
     */
    public String getProtocolDescription() {
        // setProtocolDirectory rejects null and the constructor requires the directory to be set,
        // so it is non-null here; an id the directory does not know gives an empty description.
        ProtocolEntry entry = protocolDirectory.findProtocol(protocolId);
        if(entry != null) {
            return entry.getDescription();
        }
        else {
            return "";
        }
    }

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
        // Field names are split on commas only, and empty tokens are skipped.
        while(tokens.hasMoreTokens()) {
            String token = tokens.nextToken().trim();
            if(token.equalsIgnoreCase("index")) {
                stream.writeBytes("" + getIndex());
            }
            else if(token.equalsIgnoreCase("address")) {
                stream.writeBytes(Stats.formatIp(getAddress()));
            }
            else if(token.equalsIgnoreCase("hostName")) {
                stream.writeBytes(getHostName());
            }
            else if(token.equalsIgnoreCase("protocolName")) {
                stream.writeBytes(getProtocolName());
            }
            else if(token.equalsIgnoreCase("protocolDescription")) {
                stream.writeBytes(getProtocolDescription());
            }
            else if(token.equalsIgnoreCase("application")) {
                // Written as "yes" or "no" rather than as a boolean literal.
                stream.writeBytes(isApplication()? "yes" : "no");
            }
            else if(token.equalsIgnoreCase("inPackets")) {
                stream.writeBytes("" + getInPackets());
            }
            else if(token.equalsIgnoreCase("outPackets")) {
                stream.writeBytes("" + getOutPackets());
            }
            else if(token.equalsIgnoreCase("inOctets")) {
                stream.writeBytes("" + getInOctets());
            }
            else if(token.equalsIgnoreCase("outOctets")) {
                stream.writeBytes("" + getOutOctets());
            }
            // Unknown tokens write nothing but still get a separator, so each requested column
            // keeps its position.
            if(tokens.hasMoreTokens()) {
                stream.writeBytes(sep);
            }
        }
    }

    /**
     * Returns a string representation of the protocol identifier.
     *
     * @return The identifier.
     */
    public String getProtocolIdString() {
        ProtocolEntry entry = protocolDirectory.findProtocol(protocolId);
        if(entry != null) {
            return entry.getIdString();
        }
        else {
            return "";
        }
    }

    /**
     * Construct protocol statistics for an given address and a protocol.
     *
     * <br><br>
     *
     * All fields are initialized to 0.
     *
     * @param address The local address on the subnet to track.
     * @param protocolId Protocol identifier to track.
     * @exception IllegalArgumentException Thrown for invalid constructor arguments.
     */
    public ProtocolMatrixEntry(byte[] address, int[] protocolId) {
        // The checks run in this order: directory, address, protocol id, then map; the first
        // failure is the one reported.
        if(protocolDirectory == null) {
            throw new IllegalArgumentException("Protocolol directory is not set");
        }
        if(address == null) {
            throw new IllegalArgumentException("address is NULL");
        }
        if(protocolId == null) {
            throw new IllegalArgumentException("protocolId is NULL");
        }
        if(addressMap == null) {
            throw new IllegalArgumentException("Addres map is not set");
        }
        // SLOT_COUNT is 5, covering slots 0 to 4, and all of them start at zero.
        counters = new long[SLOT_COUNT];
        this.address = addressMap.getEntry(address);
        // The clone keeps later changes to the caller's array from altering which protocol this
        // entry reports.
        this.protocolId = protocolId.clone();
    }

    /**
     * Sets the directory used for mapping the packet's protocol identifier
     * to a description.
     *
     * @param directory The protocol directory; may not be null.
     */
    static void setProtocolDirectory(ProtocolDirectory directory) {
        if(directory != null) {
            protocolDirectory = directory;
        }
        else {
            throw new IllegalArgumentException("Protocol directory is NULL");
        }
    }

    /**
     * Returns a string representation of this object.
     *
     * @return The string.
     */
    public String toString() {
        // The field list uses names accepted by writeTo, separated by commas.
        return format("index,address,protocolName,inPackets,inOctets,outPackets,outOctets", ",");
    }

    /**
     * Returns the number of octets received.
     *
     * @return The byte count.
     */
    public long getInOctets() {
        return counters[ProtocolMatrixEntry.IN_OCTETS];
    }

    /**
     * Sets the address map used for mapping an address to a host-name.
     * @param map The address map associated with the probe's active network interface.
     * @throw IllegalArgument Throwns an exception if the map is NULL.
     */
    static void setAddressMap(VendorResolver map) {
        if(map != null) {
            addressMap = map;
        }
        else {
            throw new IllegalArgumentException("Address map is NULL");
        }
    }

    /**
     * Returns the number of flags.
     *
     * @return The flag count.
     */
    public int getFlagCount() {
        // The long counter is narrowed to int, so a count above Integer.MAX_VALUE wraps around.
        return (int)counters[ProtocolMatrixEntry.FLAG_INDEX];
    }

    /**
     * Returns the number of octets sent.
     *
     * @return The byte count.
     */
    public long getOutOctets() {
        return counters[ProtocolMatrixEntry.OUT_OCTETS];
    }

    /**
     * Returns the name associated with the protocol.
     *
     * @return The name.
     */
    public String getProtocolName() {
        ProtocolEntry entry = protocolDirectory.findProtocol(protocolId);
        if(entry != null) {
            return entry.getProtocolName();
        }
        else {
            return "";
        }
    }

    /**
     * Determines whether the associated protocol is an application, e.g. whether
     * a network session is an instance of one of the more high-level protocols,
     * such as HTTP, FTP, SMTP etc.
     * @return Returns TRUE if the session is an instance of an application, FALSE
     * otherwise.
     */
    public boolean isApplication() {
        ProtocolEntry entry = protocolDirectory.findProtocol(protocolId);
        if(entry != null) {
            // An entry with no registered child protocols counts as an application; a protocol id
            // that is not found in the directory also returns true.
            return entry.isLeaf();
        }
        else {
            return true;
        }
    }

    /**
     * Retrieves a representation this object's state in XML-format.
     * @return String The XML-formatted string.
     */
    public String toXml() {
        StringBuffer xml = new StringBuffer(400);
        xml.append("<AlHo:AlHost xmlns:AlHo='http://www.bridalix.com/alhoststat'>");
        xml.append("<AlHo:TimeStamp>");
        xml.append(getTimestamp());
        xml.append("</AlHo:TimeStamp>");
        xml.append("<AlHo:Address>");
        xml.append(Stats.formatIp(getAddress()));
        xml.append("</AlHo:Address>");
        xml.append("<AlHo:HostName>");
        xml.append(getHostName());
        xml.append("</AlHo:HostName>");
        xml.append("<AlHo:ProtocolName>");
        xml.append(getProtocolName());
        xml.append("</AlHo:ProtocolName>");
        xml.append("<AlHo:ProtocolDescription>");
        xml.append(getProtocolDescription());
        xml.append("</AlHo:ProtocolDescription>");
        xml.append("<AlHo:InPackets>");
        xml.append(getInPackets());
        xml.append("</AlHo:InPackets>");
        xml.append("<AlHo:OutPackets>");
        xml.append(getOutPackets());
        xml.append("</AlHo:OutPackets>");
        xml.append("<AlHo:InOctets>");
        xml.append(getInOctets());
        xml.append("</AlHo:InOctets>");
        xml.append("<AlHo:OutOctets>");
        xml.append(getOutOctets());
        xml.append("</AlHo:OutOctets>");
        xml.append("</AlHo:AlHost>");
        return xml.toString();
    }

    /**
     * Returns the number of packets received.
     *
     * @return The packet count.
     */
    public long getInPackets() {
        return counters[ProtocolMatrixEntry.IN_PACKETS];
    }

    /**
     * Returns the name-translated IP address.
     *
     * @return The host name.
     */
    public String getHostName() {
        // An unresolved address gives an empty host name instead of null.
        if (address != null) {
            return address.getText();
        }
        else {
            return "";
        }
    }
}
