package com.bridalix.probe.stats;

/**
 * Holds information about an IP address and the name it maps to on the network.
 */
public class Address {

    private byte[] bytes;
    private String text;


    /**
     * Sets the text-based name assoicated with this address.
     *
     * @param text The name.
     */
    protected void setText(String text) {
        // Null is ignored so an existing name is never cleared.
        if(text != null) {
            this.text = text;
        }
    }

    /**
     * Returns the address bytes.
     */
    public byte[] getBytes() {
        return bytes;
    }

    public String toString() {
        String address = getDotted();
        String text = getText();
        return address + " " + text;
    }

    /**
     * Constructs a new address from a byte array.
     *
     * @param address The bytes to use.
     */
    public Address(byte[] address) {
        if(address == null) {
            throw new IllegalArgumentException("Address is NULL");
        }
        // The copy keeps the caller's array from changing this address afterwards.
        bytes = address.clone();
        text = Address.formatDotted(bytes);
    }

    /**
     * Accepts any length, so a 16-byte array gives sixteen dotted fields; a null array throws
     * NullPointerException.
     */
    public static String formatDotted(byte[] bytes) {
        StringBuffer buf = new StringBuffer(15);
        for(int i=0; i<bytes.length; i++) {
            // Masking with 0xFF turns signed bytes into 0 to 255, so the byte -64 prints as 192.
            int byteVal = 0xFF & bytes[i];
            buf.append(byteVal);
            if(i < bytes.length - 1) {
                buf.append(".");
            }
        }
        return buf.toString();
    }

    /**
     * Returns the address in dotted-decimal format.
     *
     * @return The dotted-decimal address.
     */
    public String getDotted() {
        try {
            return formatDotted(bytes);
        }
        catch(NullPointerException e) {
            // Reached only when bytes is null, which formatDotted cannot handle.
            return "Not available";
        }
    }

    /**
     * Returns the text-name assoicated with this address, e.g. an domain name.
     *
     * @return The name.
     */
    public String getText() {
        if(text != null) {
            return text;
        }
        text = new String("Not available");
        return text;
    }
}
