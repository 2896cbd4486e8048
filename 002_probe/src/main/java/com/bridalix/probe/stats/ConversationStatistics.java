/*
 * Records packet, octet and connection counts for one conversation between a source and a
 * destination node over one protocol id path, and writes them as delimited text. The protocol
 * directory and the address map are class-wide and must be set through their static setters before
 * the constructor runs, or it throws. The source and destination nodes are resolved once, at
 * construction, through the address map. Protocol name, description, id string and leaf status are
 * looked up again in the directory from the stored id path on every call.
 */
package com.bridalix.probe.stats;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class ConversationStatistics extends Stats {
    /**
     * Slots in the inherited counters array, which the constructor sizes to three.
     */
    static final int PACKETS_INDEX = 0;

    static final int OCTETS_INDEX = 1;

    static final int COUNT_INDEX = 2;

    /**
     * Resolved once from the source bytes; when null, the host name getters return "" and the
     * address getters return null.
     */
    private Address srcNode;

    private Address dstNode;

    /**
     * Copy of the path passed to the constructor; it is the key for every directory lookup below.
     */
    private int[] protocolIds;

    private static ProtocolDirectory protocolDirectory;

    private static VendorResolver addressMap;

    /**
     * Returns the stored array itself, so a caller writing into it changes what later lookups
     * find.
     */
    public int[] getProtocolIds() {
        return this.protocolIds;
    }


    /**
     * Returns the protocol description string or an empty string if the
     * protocol is not found.
     */

    public String getProtocolDescription() {
        // findProtocol returns the deepest entry it reaches along the path, so a partly known path
        // yields the description of that entry; "" is returned only when no level matches.
        ProtocolEntry entry = protocolDirectory.findProtocol(protocolIds);

        if (entry != null) {
            return entry.getDescription();
        }

        return "";
    }


    /**
     * Writes the current protocol statistics in the object formatted by the
     * given format specifier.
     * 
     * @param formatSpec
     *            is a string with fields separated by comma ","
     * @param separator
     *            is the separator string used to separate the fields. If the
     *            value is null or empty, the comma "," is used.
     */

    public void writeTo(String formatSpec, String separator,
        DataOutputStream out) throws IOException {
        // Nothing is written for a null or blank spec or a null stream, and a null or empty
        // separator becomes a comma.
        if (formatSpec != null && formatSpec.trim().length() != 0
            && out != null) {
            if (separator == null || separator.length() == 0) {
                separator = ",";
            }

            // The spec is split on commas only; for example "srcHostName,application" writes the
            // source node's text (or "" when it is unknown), ",", then "yes" or "no".
            StringTokenizer st = new StringTokenizer(formatSpec, ",");

            while (st.hasMoreTokens()) {
                String spec = st.nextToken().trim();

                if (spec.equalsIgnoreCase("index")) {
                    out.writeBytes(getIndex() + "");
                }
                else if (spec.equalsIgnoreCase("srcAddress")) {
                    // getSrcAddress returns null when the source node was not resolved, and that
                    // null is passed on to formatIp.
                    out.writeBytes(Stats.formatIp(getSrcAddress()));
                }
                else if (spec.equalsIgnoreCase("dstAddress")) {
                    out.writeBytes(Stats.formatIp(getDstAddress()));
                }
                else if (spec.equalsIgnoreCase("srcHostName")) {
                    out.writeBytes(getSrcHostName());
                }
                else if (spec.equalsIgnoreCase("dstHostName")) {
                    out.writeBytes(getDstHostName());
                }
                else if (spec.equalsIgnoreCase("protocolName")) {
                    out.writeBytes(getProtocolName());
                }
                else if (spec.equalsIgnoreCase("protocolDescription")) {
                    out.writeBytes(getProtocolDescription());
                }
                else if (spec.equalsIgnoreCase("application")) {
                    // A path that matches nothing in the directory counts as an application and
                    // prints "yes".
                    if (isApplication()) {
                        out.writeBytes("yes");
                    }
                    else {
                        out.writeBytes("no");
                    }
                }
                else if (spec.equalsIgnoreCase("packets")) {
                    out.writeBytes(getPackets() + "");
                }
                else if (spec.equalsIgnoreCase("octets")) {
                    out.writeBytes(getOctets() + "");
                }

                /* write the field separator if not last field */
                if (st.hasMoreTokens()) {
                    // Written only between fields; an unknown field name still leaves an empty
                    // column between separators.
                    out.writeBytes(separator);
                }
            }
        }
    }


    /**
     * Returns the protocol detail string which identifies the complete protocol
     * identifier in string format.
     */

    public String getProtocolDetail() {
        // Same directory walk as the description, returning the matched entry's id string, or ""
        // when no level matches.
        ProtocolEntry entry = protocolDirectory.findProtocol(protocolIds);

        if (entry != null) {
            return entry.getIdString();
        }

        return "";
    }


    /**
     * Creates a new conversation statistics entry.
     */

    public ConversationStatistics(byte[] source, byte[] destination,
        int[] idPath) {
        // Checks run in this order and each throws IllegalArgumentException, so with several
        // problems only the first is reported; no field is set until all pass.
        if (protocolDirectory == null) {
            throw new IllegalArgumentException(
                "Protocolol directory is not set");
        }

        if (source == null) {
            throw new IllegalArgumentException("source address is NULL");
        }

        if (destination == null) {
            throw new IllegalArgumentException(
                "destination address is NULL");
        }

        if (idPath == null) {
            throw new IllegalArgumentException("protocolId is NULL");
        }

        if (addressMap == null) {
            throw new IllegalArgumentException(
                "Address map is not set");
        }

        // Three counters, matching the slot constants above; all start at zero.
        counters = new long[3];
        // The getters below treat a null node as unknown, so a null result from the address map is
        // tolerated here.
        srcNode = addressMap.getEntry(source);
        dstNode = addressMap.getEntry(destination);
        // Cloned so that later writes to the caller's array cannot change which protocol this
        // entry reports.
        protocolIds = idPath.clone();
    }


    /**
     * Must be set before a conversation entry is created. It is through this
     * directory that the name of the protocol is found for the conversation.
     */

    static void setProtocolDirectory(ProtocolDirectory directory) {
        // A null directory is rejected and the previous one kept; a non-null one applies to all
        // entries, old and new.
        if (directory != null) {
            ConversationStatistics.protocolDirectory = directory;
        }
        else {
            throw new IllegalArgumentException("Protocol directory is null");
        }
    }


    public String toString() {
        // Fixed field list for the text form, joined with commas through format.
        return format(
            "index,srcHostName,dstHostName,protocolName,packets,octets", ",");
    }


    public long getPackets() {
        return counters[PACKETS_INDEX];
    }


    /**
     * Returns the source host name, or an empty string if the source host is
     * not known.
     */

    public String getSrcHostName() {
        if (srcNode != null) {
            return srcNode.getText();
        }

        return "";
    }


    public String getDstHostName() {
        if (dstNode != null) {
            return dstNode.getText();
        }

        return "";
    }


    /**
     * @param aAddressMap
     *            The addressMap to set.
     */

    static void setAddressMap(VendorResolver aAddressMap) {
        // Same rule as the directory setter: null is rejected, anything else replaces the map for
        // all entries.
        if (aAddressMap != null) {
            ConversationStatistics.addressMap = aAddressMap;
        }
        else {
            throw new IllegalArgumentException("Address map is NULL");
        }
    }


    /**
     * Narrowed from long to int, so a count above Integer.MAX_VALUE wraps to a negative value.
     */
    public int getConnectionCount() {
        return (int) counters[COUNT_INDEX];
    }


    /**
     * Returns the address of the source host, or null if the source host is
     * not known.
     */

    public byte[] getSrcAddress() {
        if (this.srcNode != null) {
            return this.srcNode.getBytes();
        }

        return null;
    }


    /**
     * Returns the address of the destination host, or null if the destination
     * host is not known.
     */

    public byte[] getDstAddress() {
        if (this.dstNode != null) {
            return this.dstNode.getBytes();
        }

        return null;
    }


    /**
     * Returns the name string of the protocol this conversation is using. If
     * not possible to find the name or the protocol is not yet identified,
     * returns an empty string.
     */

    public String getProtocolName() {
        // Same directory walk as the description; "" when no level of the path matches.
        ProtocolEntry entry = protocolDirectory.findProtocol(protocolIds);

        if (entry != null) {
            return entry.getProtocolName();
        }

        return "";
    }


    /**
     * True if this conversation target protocol is a leaf protocol, or if the
     * protocol is not found.
     */

    public boolean isApplication() {
        // Missing protocols count as applications, so an unidentified path answers true.
        ProtocolEntry entry = protocolDirectory.findProtocol(protocolIds);
        if (entry != null) {
            return entry.isLeaf();
        }

        return true;
    }


    /***
     * Returns the statistics in Xml String format.
     */

    public String toXml() {
        StringBuffer data = new StringBuffer(500);

        data
            .append("<AlMa:AlMatrix xmlns:AlMa='http://www.bridalix.com/almatrixstat'>");
        data.append("<AlMa:TimeStamp>");
        data.append(this.getTimestamp());
        data.append("</AlMa:TimeStamp>");
        data.append("<AlMa:SrcAddress>");
        data.append(Stats.formatIp(this.getSrcAddress()));
        data.append("</AlMa:SrcAddress>");
        data.append("<AlMa:SrcHostName>");
        data.append(this.getSrcHostName());
        data.append("</AlMa:SrcHostName>");
        data.append("<AlMa:DstAddress>");
        data.append(Stats.formatIp(this.getDstAddress()));
        data.append("</AlMa:DstAddress>");
        data.append("<AlMa:DstHostName>");
        data.append(this.getDstHostName());
        data.append("</AlMa:DstHostName>");
        data.append("<AlMa:ProtocolName>");
        data.append(this.getProtocolName());
        data.append("</AlMa:ProtocolName>");
        data.append("<AlMa:ProtocolDescription>");
        data.append(this.getProtocolDescription());
        data.append("</AlMa:ProtocolDescription>");
        data.append("<AlMa:Packets>");
        data.append(this.getPackets());
        data.append("</AlMa:Packets>");
        data.append("<AlMa:Octets>");
        data.append(this.getOctets());
        data.append("</AlMa:Octets>");
        data.append("</AlMa:AlMatrix>");

        return data.toString();
    }


    public long getOctets() {
        return counters[OCTETS_INDEX];
    }
}
