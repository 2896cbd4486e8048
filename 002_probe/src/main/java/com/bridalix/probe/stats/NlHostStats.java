/*
 * A single entry of the network-layer host table: one host address with counters for packets and
 * octets in each direction, and for outgoing MAC non-unicast packets. The VendorResolver is
 * static, so setAddressMap must be called before any instance is created; the constructor then
 * swaps the raw address bytes for the resolver's entry. This class only reads its counters.
 * writeTo and toXml render them together with the resolved address and host name.
 */
package com.bridalix.probe.stats;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/*
 * Network layer host statistics entry.
 */
public class NlHostStats extends Stats {

    private Address address;
    private static VendorResolver addressMap;
    /**
     * These are package-visible index constants into the counters array, and counterCount must
     * stay one larger than the highest of them.
     */
    static final int inPacketsIndex = 0;
    static final int outPacketsIndex = 1;
    static final int inOctetsIndex = 2;
    static final int outOctetsIndex = 3;
    static final int outMacNonUnicastPacketsIndex = 4;
    private static final int counterCount = 5;

    public NlHostStats(byte[] address) {
        super();
        if (address == null) {
            throw new IllegalArgumentException("address is NULL");
        }
        // The static map is checked at construction time, so building an entry before
        // setAddressMap has been called throws.
        if (addressMap == null) {
            throw new IllegalArgumentException("Addres map is not set");
        }
        this.counters = new long[counterCount];
        // The entry keeps the resolver's object, not the byte array passed in, so the address and
        // name come from what getEntry returns.
        this.address = addressMap.getEntry(address);
    }

    static void setAddressMap(VendorResolver addressMap) {
        // A null map is rejected, so once a map has been set it can only be replaced by another
        // non-null map.
        if (addressMap != null) {
            NlHostStats.addressMap = addressMap;
        } else {
            throw new IllegalArgumentException("Address map is NULL");
        }
    }

    public final long getInOctets() {
        return counters[inOctetsIndex];
    }

    public final long getInPackets() {
        return counters[inPacketsIndex];
    }

    public final long getOutMacNonUnicastPackets() {
        return counters[outMacNonUnicastPacketsIndex];
    }

    public final long getOutOctets() {
        return counters[outOctetsIndex];
    }

    public final long getOutPackets() {
        return counters[outPacketsIndex];
    }

    public byte[] getAddressBytes() {
        if (address != null) {
            return address.getBytes();
        }
        // With no resolved address, getAddressBytes returns null while getHostName below returns
        // an empty string.
        return null;
    }

    public String getHostName() {
        if (address != null) {
            return address.getText();
        }
        return "";
    }

    public void writeTo(String format, String separator, DataOutputStream out) throws IOException {
        if (format == null || format.trim().length() == 0 || out == null) {
            return;
        }

        if (separator == null || separator.length() == 0) {
            separator = ",";    // Default is comma
        }

        // As in the other entries, the format is a comma-separated list of field names matched
        // without regard to case; an unknown name writes an empty field, but the separator still
        // follows it.
        StringTokenizer st = new StringTokenizer(format, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            if (token.equalsIgnoreCase("index")) {
                out.writeBytes(getIndex() + "");
            } else if (token.equalsIgnoreCase("address")) {
                // A missing address is written as the text "null", so the field is never left
                // empty.
                if (address != null) {
                    out.writeBytes(address.getDotted());
                } else {
                    out.writeBytes("null");
                }
            } else if (token.equalsIgnoreCase("hostName")) {
                out.writeBytes(getHostName());
            } else if (token.equalsIgnoreCase("inPackets")) {
                out.writeBytes(getInPackets() + "");
            } else if (token.equalsIgnoreCase("outPackets")) {
                out.writeBytes(getOutPackets() + "");
            } else if (token.equalsIgnoreCase("inOctets")) {
                out.writeBytes(getInOctets() + "");
            } else if (token.equalsIgnoreCase("outOctets")) {
                out.writeBytes(getOutOctets() + "");
            } else if (token.equalsIgnoreCase("outMacNonUnicastPackets")) {
                out.writeBytes(getOutMacNonUnicastPackets() + "");
            }
            if (st.hasMoreTokens()) {
                out.writeBytes(separator);
            }
        }
    }

    public String toXml() throws OutOfMemoryError {
        // 300 is only an initial capacity; a long host name makes the buffer grow.
        StringBuffer buf = new StringBuffer(300);

        buf.append("<NlHo:NlHost xmlns:NlHo=\'http://www.bridalix.com/nlhoststat\'>");

        // The timestamp is written first and the host name last; the address bytes themselves do
        // not appear in the XML.
        buf.append("<NlHo:TimeStamp>");
        buf.append(getTimestamp());
        buf.append("</NlHo:TimeStamp>");

        buf.append("<NlHo:InPackets>");
        buf.append(getInPackets());
        buf.append("</NlHo:InPackets>");

        buf.append("<NlHo:OutPackets>");
        buf.append(getOutPackets());
        buf.append("</NlHo:OutPackets>");

        buf.append("<NlHo:InOctets>");
        buf.append(getInOctets());
        buf.append("</NlHo:InOctets>");

        buf.append("<NlHo:OutOctets>");
        buf.append(getOutOctets());
        buf.append("</NlHo:OutOctets>");

        buf.append("<NlHo:OutMacNonUnicastPackets>");
        buf.append(getOutMacNonUnicastPackets());
        buf.append("</NlHo:OutMacNonUnicastPackets>");

        buf.append("<NlHo:HostName>");
        buf.append(getHostName());
        buf.append("</NlHo:HostName>");

        buf.append("</NlHo:NlHost>");

        return buf.toString();
    }

}
