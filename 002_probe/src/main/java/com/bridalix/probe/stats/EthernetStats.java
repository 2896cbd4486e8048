/*
 * Collects counters for a whole Ethernet segment, fed one frame at a time through update. Each
 * frame adds its length without the header to the total, to the multicast or broadcast totals
 * where it applies, and to one size bucket chosen by the frame's full length. The counters sit in
 * the inherited counters array at the fixed indexes declared below, and the getters read them.
 * writeTo and toXml turn the same values into a delimited line or an XML fragment.
 */
package com.bridalix.probe.stats;

import com.bridalix.probe.packet.EthernetFrame;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Segment-wide Ethernet statistics:
 * octets, packets, broadcast and multicast counts
 * and the distribution of frame sizes.
 */
public class EthernetStats extends Stats {

    /**
     * This count must stay one larger than the highest index below, because the constructor sizes
     * the counters array from it.
     */
    private int counterCount = 19;
    private static final int dropEventsIndex = 0;
    private static final int octetsIndex = 1;
    private static final int packetsIndex = 2;
    private static final int broadcastPacketsIndex = 3;
    private static final int multicastPacketsIndex = 4;
    private static final int packets64Index = 5;
    private static final int packets65to127Index = 6;
    private static final int packets128to255Index = 7;
    private static final int packets256to511Index = 8;
    private static final int packets512to1023Index = 9;
    private static final int packets1024to1518Index = 10;
    private static final int broadcastOctetsIndex = 11;
    private static final int multicastOctetsIndex = 12;
    private static final int octets64Index = 13;
    private static final int octets65to127Index = 14;
    private static final int octets128to255Index = 15;
    private static final int octets256to511Index = 16;
    private static final int octets512to1023Index = 17;
    private static final int octets1024to1518Index = 18;

    public EthernetStats() {
        counters = new long[counterCount];
    }

    public final void update(EthernetFrame frame) {
        if (frame == null) {
            return;
        }

        int frameLength = frame.getLength();
        // Every octet counter adds this length without the header; the full frame length is used
        // only to pick the size bucket.
        int len = frameLength - frame.getHeaderLength();

        counters[octetsIndex] += len;
        counters[packetsIndex]++; // Number of packets
        // Cast type of the frame: 1 is multicast, 2 is broadcast
        switch (frame.getFrameType()) {
            case EthernetFrame.TYPE_MULTICAST: {
                counters[multicastPacketsIndex]++;
                counters[multicastOctetsIndex] += len;
                break;
            }
            case EthernetFrame.TYPE_BROADCAST: {
                counters[broadcastPacketsIndex]++;
                counters[broadcastOctetsIndex] += len;
                break;
            }
            default: {
            }
        }  //end of switch

        // Size buckets go by the whole frame length
        if (frameLength <= 64) {
            counters[packets64Index]++;
            counters[octets64Index] += len;
        } else if (frameLength <= 127) {
            counters[packets65to127Index]++;
            counters[octets65to127Index] += len;
        } else if (frameLength <= 255) {
            counters[packets128to255Index]++;
            counters[octets128to255Index] += len;
        } else if (frameLength <= 511) {
            counters[packets256to511Index]++;
            counters[octets256to511Index] += len;
        } else if (frameLength <= 1023) {
            counters[packets512to1023Index]++;
            counters[octets512to1023Index] += len;
        } else {
            counters[packets1024to1518Index]++;
            counters[octets1024to1518Index] += len;
        }
    }

    public long getOctets65to127() {
        return counters[octets65to127Index];
    }

    public long getOctets() {
        return counters[octetsIndex];
    }

    public long getPackets() {
        return counters[packetsIndex];
    }

    public long getBroadcastPackets() {
        return counters[broadcastPacketsIndex];
    }

    public long getMulticastPackets() {
        return counters[multicastPacketsIndex];
    }

    public long getPackets64() {
        return counters[packets64Index];
    }

    public long getPackets65to127() {
        return counters[packets65to127Index];
    }

    public long getPackets128to255() {
        return counters[packets128to255Index];
    }

    public long getPackets256to511() {
        return counters[packets256to511Index];
    }

    public long getPackets512to1023() {
        return counters[packets512to1023Index];
    }

    public long getPackets1024to1518() {
        return counters[packets1024to1518Index];
    }

    public long getBroadcastOctets() {
        return counters[broadcastOctetsIndex];
    }

    public long getMulticastOctets() {
        return counters[multicastOctetsIndex];
    }

    public long getOctets64() {
        return counters[octets64Index];
    }

    public long getOctets128to255() {
        return counters[octets128to255Index];
    }

    public long getOctets256to511() {
        return counters[octets256to511Index];
    }

    public long getOctets512to1023() {
        return counters[octets512to1023Index];
    }

    public long getOctets1024to1518() {
        return counters[octets1024to1518Index];
    }

    public void writeTo(String format, String separator, DataOutputStream out) throws IOException {
        // When the format is blank or the stream is null, the method writes nothing and raises no
        // error.
        if (format == null || format.trim().length() == 0 || out == null) {
            return;
        }

        if (separator == null || separator.length() == 0) {
            separator = ",";    // Default is comma
        }

        // The format is a comma-separated list of field names, trimmed and matched without regard
        // to case, and the values are written in the order the names are given. For example,
        // "packets, octets" with separator ";" writes something like "12;3400".
        StringTokenizer st = new StringTokenizer(format, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            if (token.equalsIgnoreCase("octets")) {
                out.writeBytes(getOctets() + "");
            } else if (token.equalsIgnoreCase("packets")) {
                out.writeBytes(getPackets() + "");
            } else if (token.equalsIgnoreCase("broadcastPackets")) {
                out.writeBytes(getBroadcastPackets() + "");
            } else if (token.equalsIgnoreCase("multicastPackets")) {
                out.writeBytes(getMulticastPackets() + "");
            } else if (token.equalsIgnoreCase("packets64")) {
                out.writeBytes(getPackets64() + "");
            } else if (token.equalsIgnoreCase("packets65to127")) {
                out.writeBytes(getPackets65to127() + "");
            } else if (token.equalsIgnoreCase("packets128to255")) {
                out.writeBytes(getPackets128to255() + "");
            } else if (token.equalsIgnoreCase("packets256to511")) {
                out.writeBytes(getPackets256to511() + "");
            } else if (token.equalsIgnoreCase("packets512to1023")) {
                out.writeBytes(getPackets512to1023() + "");
            } else if (token.equalsIgnoreCase("packets1024to1518")) {
                out.writeBytes(getPackets1024to1518() + "");
            } else if (token.equalsIgnoreCase("broadcastOctets")) {
                out.writeBytes(getBroadcastOctets() + "");
            } else if (token.equalsIgnoreCase("multicastOctets")) {
                out.writeBytes(getMulticastOctets() + "");
            } else if (token.equalsIgnoreCase("octets64")) {
                out.writeBytes(getOctets64() + "");
            } else if (token.equalsIgnoreCase("octets65to127")) {
                out.writeBytes(getOctets65to127() + "");
            } else if (token.equalsIgnoreCase("octets128to255")) {
                out.writeBytes(getOctets128to255() + "");
            } else if (token.equalsIgnoreCase("octets256to511")) {
                out.writeBytes(getOctets256to511() + "");
            } else if (token.equalsIgnoreCase("octets512to1023")) {
                out.writeBytes(getOctets512to1023() + "");
            } else if (token.equalsIgnoreCase("octets1024to1518")) {
                out.writeBytes(getOctets1024to1518() + "");
            }

            // A separator follows every token except the last, even when the name matched nothing.
            // An unknown name therefore leaves an empty field, and the columns keep their
            // positions.
            if (st.hasMoreTokens()) {
                out.writeBytes(separator);
            }
        }
    }

    public String toXml() throws OutOfMemoryError {
        // 1000 is only the initial capacity; StringBuffer grows as needed.
        StringBuffer buf = new StringBuffer(1000);

        // The elements are appended in a fixed order, without whitespace, inside a single root
        // element in the Eth namespace.
        buf.append("<Eth:Ethernet xmlns:Eth=\'http://www.bridalix.com/etherstat\'>");

        buf.append("<Eth:Octets>");
        buf.append(getOctets());
        buf.append("</Eth:Octets>");

        buf.append("<Eth:Packets>");
        buf.append(getPackets());
        buf.append("</Eth:Packets>");

        buf.append("<Eth:BroadcastPackets>");
        buf.append(getBroadcastPackets());
        buf.append("</Eth:BroadcastPackets>");

        buf.append("<Eth:MulticastPackets>");
        buf.append(getMulticastPackets());
        buf.append("</Eth:MulticastPackets>");

        buf.append("<Eth:Packets64>");
        buf.append(getPackets64());
        buf.append("</Eth:Packets64>");

        buf.append("<Eth:Packets65to127>");
        buf.append(getPackets65to127());
        buf.append("</Eth:Packets65to127>");

        buf.append("<Eth:Packets128to255>");
        buf.append(getPackets128to255());
        buf.append("</Eth:Packets128to255>");

        buf.append("<Eth:Packets256to511>");
        buf.append(getPackets256to511());
        buf.append("</Eth:Packets256to511>");

        buf.append("<Eth:Packets512to1023>");
        buf.append(getPackets512to1023());
        buf.append("</Eth:Packets512to1023>");

        buf.append("<Eth:Packets1024to1518>");
        buf.append(getPackets1024to1518());
        buf.append("</Eth:Packets1024to1518>");

        buf.append("<Eth:BroadcastOctets>");
        buf.append(getBroadcastOctets());
        buf.append("</Eth:BroadcastOctets>");

        buf.append("<Eth:MulticastOctets>");
        buf.append(getMulticastOctets());
        buf.append("</Eth:MulticastOctets>");

        buf.append("<Eth:Octets64>");
        buf.append(getOctets64());
        buf.append("</Eth:Octets64>");

        buf.append("<Eth:Octets65to127>");
        buf.append(getOctets65to127());
        buf.append("</Eth:Octets65to127>");

        buf.append("<Eth:Octets128to255>");
        buf.append(getOctets128to255());
        buf.append("</Eth:Octets128to255>");

        buf.append("<Eth:Octets256to511>");
        buf.append(getOctets256to511());
        buf.append("</Eth:Octets256to511>");

        buf.append("<Eth:Octets512to1023>");
        buf.append(getOctets512to1023());
        buf.append("</Eth:Octets512to1023>");

        buf.append("<Eth:Octets1024to1518>");
        buf.append(getOctets1024to1518());
        buf.append("</Eth:Octets1024to1518>");

        buf.append("</Eth:Ethernet>");

        return buf.toString();
    }

}
