/*
 * The shared base for all statistics entries: a counters array that each subclass allocates, a
 * table position, a use stamp and two helpers that format addresses. format runs the subclass's
 * writeTo into a byte array and returns the result as a string. index and timestamp are plain
 * fields, set by the table that owns the entry.
 */
package com.bridalix.probe.stats;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The base class for all statistics entries.
 */
public abstract class Stats {
    
    /** Statistics entries index */
    private int index = -1;
    /* Stamp of the last use, taken from the owning table's clock. */
    private long timestamp;
    // Counter values; allocated by the subclasses.
    protected long[] counters;
    protected String[] labels;

    public Stats() {
        super();
    }
    
    
    /**
     * Converts a MAC address to human readable form
     */
    protected static String formatMac(byte addr[]) {
        String macString;
        if (addr != null) {
            StringBuffer buf = new StringBuffer(20);
            for (int i = 0; i < addr.length; i++) {
                // Integer.toHexString sign-extends a negative byte, so -86 becomes "ffffffaa"; the
                // last two characters keep "aa", and a value of 5 gives "5", which is padded to
                // "05".
                String s = Integer.toHexString(addr[i]);
                if (s.length() > 2) {
                    s = s.substring(s.length() - 2, s.length());
                }
                if (s.length() == 1) {
                    s = "0" + s;
                }
                buf.append(s);
                if (i < addr.length - 1) {
                    buf.append(":");
                }
            }
            macString = buf.toString();
        } else {
            macString = "Not available";
        }
        return macString;
    }
    
    /**
     * Converts an IP address to human readable form
     */
    protected static String formatIp(byte ip[]) {
        String ipTxt;
        if (ip != null) {
            StringBuffer buf = new StringBuffer(15);
            for (int i = 0; i < ip.length; i++) {
                // Masking prints each byte unsigned, so -64 becomes 192; the array may be of any
                // length and is joined with dots.
                buf.append(ip[i] & 0xff);
                if (i < ip.length - 1) {
                    buf.append(".");
                }
            }
            ipTxt = buf.toString();
        } else {
            ipTxt = "Not available";
        }
        return ipTxt;
    }

    public String format(String format, String separator) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            // An IOException is ignored, so a failing writeTo gives whatever was written up to
            // that point, possibly an empty string.
            writeTo(format, separator, new DataOutputStream(buf));
        } catch (IOException ioe) {
        }
        // The bytes are decoded with the platform's default charset, which matches the one byte
        // per character that DataOutputStream.writeBytes writes for ASCII text.
        return buf.toString();
    }
    
    /**
     * Writes the comma separated fields named in format, joined by separator.
     */
    public abstract void writeTo(String format, String separator, DataOutputStream out) throws IOException;

    /**
     * Gets the index in the backing statistics table.
     * The default index is -1, making -1 an invalid index
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * The timestamp signifies when the entry was last used.
     * Note that the value is relative to the clock in the application. 
     */
    public long getTimestamp() {
        return timestamp;
    }
    
    /**
     * The method is not synchronised.
     */
    public void setTimestamp(long timestamp) {
        // AlMatrixTable sets this to its incremented clock on every lookup, so larger values mean
        // more recent use.
        this.timestamp = timestamp;
    }

    public abstract String toXml() throws OutOfMemoryError;
    
}
