/*
 * Holds the eight packet and octet counters for one six-byte hardware address and writes them out
 * either as a delimited line built from a list of field names or as an XML fragment. The
 * constructor refuses to run until setAddressMap has installed the class-wide resolver, because
 * getCardVendor asks that resolver on every call. Counter slots are addressed by the package-level
 * index constants, so code in the package can write into the inherited counters array while the
 * getters here only read it.
 */
package com.bridalix.probe.stats;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class HostStatistics extends Stats {
    /**
     * Size of the counters array allocated in the constructor; every slot constant below must stay
     * smaller than it.
     */
    private static final int COUNTER_COUNT = 8;

    /**
     * Slot positions in the inherited counters array; getters and any package code that writes
     * counts must use the same numbers.
     */
    static final int IN_PACKETS = 0;

    static final int OUT_PACKETS = 1;

    static final int IN_OCTETS = 2;

    static final int OUT_OCTETS = 3;

    static final int BROADCAST_PACKETS = 4;

    static final int BROADCAST_OCTETS = 5;

    static final int MULTICAST_PACKETS = 6;

    static final int MULTICAST_OCTETS = 7;

    /**
     * Private copy of the six-byte address taken in the constructor, so later writes to the
     * caller's array do not change this entry.
     */
    private byte[] address;

    /**
     * Shared by every instance; must be set through setAddressMap before the first instance is
     * built.
     */
    private static VendorResolver addressMap;


    /**
     * Returns the internal array itself, not a copy, so a caller that writes into it also changes
     * the address used for the vendor lookup.
     */
    public byte[] getAddress() {
        return address;
    }


    public final long getOutPackets() {
        return counters[OUT_PACKETS];
    }


    /**
     * Writes the current host statistics in the object formatted by the given
     * format specifier.
     * 
     * @param formatSpec
     *            is a string with fields separated by comma ","
     * @param separator
     *            is the separator string used to separate the fields. If the
     *            value is null or empty, the comma "," is used.
     */

    public void writeTo(String formatSpec, String separator,
        DataOutputStream out) throws IOException {
        // Nothing is written when the spec is null or blank or the stream is null; the method then
        // returns without error.
        if (formatSpec != null && formatSpec.trim().length() != 0
            && out != null) {
            if (separator == null || separator.length() == 0) {
                separator = ",";
            }

            // Only commas split the spec, whatever the output separator is; for example "index,
            // inPackets ,bogus" with separator ";" writes the index, ";", the in-packet count, ";"
            // and nothing for the unknown name.
            StringTokenizer st = new StringTokenizer(formatSpec, ",");

            while (st.hasMoreTokens()) {
                String spec = st.nextToken().trim();

                // Names match without regard to case and surrounding spaces are trimmed; an
                // unrecognised name writes no value.
                if (spec.equalsIgnoreCase("index")) {
                    out.writeBytes(getIndex() + "");
                }
                else if (spec.equalsIgnoreCase("address")) {
                    out.writeBytes(formatMac(getAddress()));
                }
                else if (spec.equalsIgnoreCase("inPackets")) {
                    out.writeBytes(getInPackets() + "");
                }
                else if (spec.equalsIgnoreCase("outPackets")) {
                    out.writeBytes(getOutPackets() + "");
                }
                else if (spec.equalsIgnoreCase("inOctets")) {
                    out.writeBytes(getInOctets() + "");
                }
                else if (spec.equalsIgnoreCase("outOctets")) {
                    out.writeBytes(getOutOctets() + "");
                }
                else if (spec.equalsIgnoreCase("broadcastPackets")) {
                    out.writeBytes(getBroadcastPackets() + "");
                }
                else if (spec.equalsIgnoreCase("broadcastOctets")) {
                    out.writeBytes(getBroadcastOctets() + "");
                }
                else if (spec.equalsIgnoreCase("multicastPackets")) {
                    out.writeBytes(getMulticastPackets() + "");
                }
                else if (spec.equalsIgnoreCase("multicastOctets")) {
                    out.writeBytes(getMulticastOctets() + "");
                }
                else if (spec.equalsIgnoreCase("cardVendor")) {
                    // DataOutputStream.writeBytes keeps only the low eight bits of each character,
                    // so vendor text outside that range is not written as given.
                    out.writeBytes(getCardVendor());
                }

                /* write the field separator if not last field */
                if (st.hasMoreTokens()) {
                    // The separator goes only between tokens, so the line never ends with one, but
                    // an unknown field still leaves an empty column between separators.
                    out.writeBytes(separator);
                }
            }
        }
    }


    public HostStatistics(byte[] address) {
        // All three checks run before any field is set: a null address, any length other than six,
        // or an unset class-wide resolver raises IllegalArgumentException.
        if (address == null) {
            throw new IllegalArgumentException("Address is NULL");
        }

        if (address.length != 6) {
            throw new IllegalArgumentException("Address is invalid length: "
                + address.length);
        }

        if (HostStatistics.addressMap == null) {
            throw new IllegalArgumentException("Address map  is not set");
        }

        // All counters start at zero; counting happens by writing into these slots from outside
        // this class.
        counters = new long[COUNTER_COUNT];
        this.address = address.clone();
    }


    public final long getInOctets() {
        return counters[IN_OCTETS];
    }


    public final long getBroadcastOctets() {
        return counters[BROADCAST_OCTETS];
    }


    public final long getMulticastOctets() {
        return counters[MULTICAST_OCTETS];
    }


    /**
     * @param aAddressMap
     *            The addressMap to set.
     */

    protected static void setAddressMap(VendorResolver aAddressMap) {
        // A null resolver is rejected and the previous one kept; a non-null one replaces the
        // resolver for existing and future instances alike.
        if (aAddressMap != null) {
            HostStatistics.addressMap = aAddressMap;
        }
        else {
            throw new IllegalArgumentException("Address map is NULL");
        }
    }


    public final long getOutOctets() {
        return counters[OUT_OCTETS];
    }


    /***
     * Returns the statistics in Xml String format.
     */

    public String toXml() throws OutOfMemoryError {
        // The Host element's children come in a fixed order; the capacity of 500 characters only
        // sizes the buffer, which grows as needed.
        StringBuffer data = new StringBuffer(500);

        data
            .append("<Ho:Host xmlns:Ho='http://www.statsvendor.example/hoststat'>");
        data.append("<Ho:TimeStamp>");
        data.append(this.getTimestamp());
        data.append("</Ho:TimeStamp>");
        data.append("<Ho:MacAddress>");
        // Uses the same MAC formatter as writeTo, so both outputs show the address the same way.
        data.append(Stats.formatMac(this.getAddress()));
        data.append("</Ho:MacAddress>");
        data.append("<Ho:InPackets>");
        data.append(this.getInPackets());
        data.append("</Ho:InPackets>");
        data.append("<Ho:OutPackets>");
        data.append(this.getOutPackets());
        data.append("</Ho:OutPackets>");
        data.append("<Ho:InOctets>");
        data.append(this.getInOctets());
        data.append("</Ho:InOctets>");
        data.append("<Ho:OutOctets>");
        data.append(this.getOutOctets());
        data.append("</Ho:OutOctets>");
        data.append("<Ho:BroadcastPackets>");
        data.append(this.getBroadcastPackets());
        data.append("</Ho:BroadcastPackets>");
        data.append("<Ho:BroadcastOctets>");
        data.append(this.getBroadcastOctets());
        data.append("</Ho:BroadcastOctets>");
        data.append("<Ho:MulticastPackets>");
        data.append(this.getMulticastPackets());
        data.append("</Ho:MulticastPackets>");
        data.append("<Ho:MulticastOctets>");
        data.append(this.getMulticastOctets());
        data.append("</Ho:MulticastOctets>");
        data.append("<Ho:CardVendor>");
        data.append(this.getCardVendor());
        data.append("</Ho:CardVendor>");
        data.append("</Ho:Host>");

        return data.toString();
    }


    public final long getInPackets() {
        return counters[IN_PACKETS];
    }


    public final long getBroadcastPackets() {
        return counters[BROADCAST_PACKETS];
    }


    public final long getMulticastPackets() {
        return counters[MULTICAST_PACKETS];
    }


    /**
     * Returns the manufacturer of the network card
     */

    public final String getCardVendor() {
        // Resolved on each call rather than cached, so a resolver replaced through setAddressMap
        // takes effect at once.
        return addressMap.getVendor(this.getAddress());
    }
}
