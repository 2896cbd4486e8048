/*
 * Describes one protocol path in the protocol directory and links it to its parent and child
 * entries. Its name, description and dotted id text are written once, at construction, into a
 * single static byte buffer shared by all entries; each entry keeps only six ints recording
 * offsets and lengths, and the getters rebuild Strings from those spans. A parent records each
 * child in a 65537-slot table keyed by the last number of the child's id, plus a BitSet of the
 * non-negative ids. A child must already have a directory index before it is registered, and
 * setParent lets getProtocolName build dotted names up the chain.
 */
package com.bridalix.probe.stats;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * An entry in the protocol directory.
 */
public class ProtocolEntry extends Stats {

    /**
     * Buffer used to store strings associated with a protocol, such as
     * the name, description, and identifier.
     */
    private static byte[] textBuffer = new byte[10000];
    /**
     * Number of bytes used in the buffer.
     */
    private static int textLength = 0;
    /**
     * Holds information about the location of text-based elements
     * assoiated with a protocol, such as the name, description, and
     * identifer.
     */
    private int[] textSpans = new int[6];
    /**
     * Index of the start of the name.
     */
    private static final int NAME_START = 0;
    /**
     * Length of the name.
     */
    private static final int NAME_LENGTH = 1;
    /**
     * Index of the start of the description.
     */
    private static final int DESCRIPTION_START = 2;
    /**
     * Length of the description.
     */
    private static final int DESCRIPTION_LENGTH = 3;
    /**
     * Index of the start of protocol ID in dotted string format.
     */
    private static final int ID_START = 4;
    /**
     * Length of the protocol ID in dotted string format.
     */
    private static final int ID_LENGTH = 5;

    /**
     * Protocol matching ID.
     */
    private int[] ids;

    /**
     * Directory indexes of the child entries, by protocol id; the last slot
     * holds the entry for a negative id.
     */
    private int[] indexes;

    /**
     * Bit set of the non-negative child protocol ids registered with this entry.
     */
    private BitSet leafBits;

    /**
     * Reference to the parent of this entry.
     */
    private ProtocolEntry parent;

    /**
     * Returns the complete protocol identifier.
     *
     * @return An array representing each level of the protocol.
     */
    public final int[] getIds() {
        return ids;
    }

    /**
     * Returns the description of the protocol.
     *
     * @return The description.
     */
    public final String getDescription() {
        int index = textSpans[DESCRIPTION_START];
        // Rebuilds the String from the shared buffer on every call; nothing is cached per entry.
        return new String(textBuffer, index, textSpans[DESCRIPTION_LENGTH]);
    }

    /**
     * Writes statistics to an output stream.
     *
     * @param type List of counters to write.
     * @param sep The separator between counters.
     * @param stream The output stream.
     * @exception IOException Error streaming data.
     */
    public void writeTo(String type, String sep, DataOutputStream stream) throws IOException {
        // A null or blank type list writes nothing.
        if((type == null) || (type.trim().length() == 0)) {
            return;
        }
        if((stream == null)) {
            return;
        }
        if(sep == null || sep.length() == 0) {
            sep = ",";
        }
        StringTokenizer tokens = new StringTokenizer(type, ",");
        while(tokens.hasMoreTokens()) {
            String token = tokens.nextToken().trim();
            if(token.equalsIgnoreCase("index")) {
                stream.writeBytes("" + getIndex());
            }
            else if(token.equalsIgnoreCase("protocolId")) {
                // The stored bytes are written straight from the shared buffer without building a
                // String.
                int index = textSpans[ID_START];
                stream.write(textBuffer, index, textSpans[ID_LENGTH]);
            }
            else if(token.equalsIgnoreCase("protocolName")) {
                int index = textSpans[NAME_START];
                stream.write(textBuffer, index, textSpans[NAME_LENGTH]);
            }
            else if(token.equalsIgnoreCase("protocolDescription")) {
                int index = textSpans[DESCRIPTION_START];
                stream.write(textBuffer, index, textSpans[DESCRIPTION_LENGTH]);
            }
            else {
                // Unlike the other entry types, an unknown field throws; output already written
                // stays, so "index,foo" writes "3," before the exception.
                throw new IllegalArgumentException("Invalid field name: " + token); 
            }
            if(tokens.hasMoreTokens()) {
                stream.writeBytes(sep);
            }
        }
    }

    /**
     * Sets the parent of this protocol entry.
     *
     * @param entry The parent entry.
     */
    public void setParent(ProtocolEntry entry) {
        this.parent = entry;
    }

    /**
     * Registers a child protocol entry under the last number of its identifier.
     *
     * @param entry The entry to register.
     */
    public void registerEntry(ProtocolEntry entry) {
        if(entry == null) {
            throw new IllegalArgumentException("protocol entry is null");
        }
        // An index of -1 means the entry has not yet been added to the directory table, so it has
        // no slot to record.
        if(entry.getIndex() == -1) {
            throw new IllegalArgumentException("protocol entry index is invalid, make"
                                               + " sure the entry has been added"
                                               + " to the protocol directory table");
        }
        // Allocated on the first registration only and filled with -1 so that empty slots mean not
        // found; slots 0 to 65535 hold ids and the last slot holds the negative id.
        if(indexes == null) {
            indexes = new int[65537];
            for(int i=0; i<indexes.length; i++) {
                indexes[i] = -1;
            }
        }
        int[] ids = entry.getIds();
        // Only the last id component is used as the key, so a later child with the same final
        // number overwrites the earlier one; an id of 65536 shares the negative-id slot, and
        // larger ids throw ArrayIndexOutOfBoundsException.
        int id = ids[ids.length - 1];
        if(id >= 0) {
            indexes[id] = entry.getIndex();
        }
        else {
            indexes[indexes.length - 1] = entry.getIndex();
        }
        if(id >= 0) {
            if(leafBits == null) {
                leafBits = new BitSet();
            }
            // Negative ids are kept out of the BitSet, which cannot hold negative indexes.
            leafBits.set(id);
        }
    }

    /**
     * Returns the protocol identifier as a string of dotted integers. The last
     * integer is the ID of this protocol element.
     *
     * @return The string representation of the protocol identifier.
     */
    public String getIdString() {
        int index = textSpans[ID_START];
        return new String(textBuffer, index, textSpans[ID_LENGTH]);
    }

    /**
     * Constructs a protocol entry from an array of integers representing
     * the protocol identifier.
     *
     * @param id Protocol identifier.
     * @param name The shorthand name, e.g. "ip".
     */
    public ProtocolEntry(int[] id, String name) {
        this(id, name, name);
    }

    /**
     * Constructs a protocol entry from an array of integers representing
     * the protocol identifier.
     *
     * @param id Protocol identifier.
     * @param name The shorthand name, e.g. "ip".
     * @param description The description, e.g. "Internet Protocol".
     */
    public ProtocolEntry(int[] id, String name, String description) {
        this.ids = id;
        // The buffer grows by 10000 bytes and this entry's name and description once fewer than
        // 500 bytes would remain after them; the 500 bytes hold the dotted id.
        byte[] nameBytes = name != null ? name.getBytes() : new byte[0];
        byte[] descriptionBytes = description != null ? description.getBytes() : new byte[0];
        if(textLength > textBuffer.length - 500 - nameBytes.length - descriptionBytes.length) {
            byte larger[] = new byte[textBuffer.length + 10000 + nameBytes.length + descriptionBytes.length];
            System.arraycopy(textBuffer, 0, larger, 0, textBuffer.length);
            textBuffer = larger;
        }
        // Each span starts at the current end of the shared buffer, so the entries' texts sit back
        // to back in creation order.
        textSpans[NAME_START] = textLength;
        // A null name or description leaves its length at the array default of 0, which reads back
        // as an empty string.
        if(name != null) {
            // Lengths are counted in encoded bytes, which the getters decode the same way.
            System.arraycopy(nameBytes, 0, textBuffer, textLength, nameBytes.length);
            textSpans[NAME_LENGTH] = nameBytes.length;
            textLength += nameBytes.length;
        }
        textSpans[DESCRIPTION_START] = textLength;
        if(description != null) {
            System.arraycopy(descriptionBytes, 0, textBuffer, textLength, descriptionBytes.length);
            textSpans[DESCRIPTION_LENGTH] = descriptionBytes.length;
            textLength += descriptionBytes.length;
        }
        textSpans[ID_START] = textLength;
        textSpans[ID_LENGTH] = 0;
        // Builds the dotted id, e.g. {1, 2048, 6} becomes "1.2048.6" with an ID_LENGTH of 8.
        for(int i=0; i<ids.length; i++) {
            if(ids[i] > 0) {
                int length = 0;
                int value = ids[i];
                // Counts the digits first: 2048 becomes 204, 20, 2 and then 0, giving a length of
                // 4.
                while(value > 0) {
                    length += 1;
                    value /= 10;
                }
                value = ids[i];
                // Writes the digits from the rightmost position leftward, so 2048 is stored as
                // '2', '0', '4', '8'.
                for(int n = textLength + length -1; n >= textLength; n--) {
                    int digit = value % 10;
                    // 48 is the ASCII code of '0', so adding a digit gives its character.
                    textBuffer[n] = (byte)(48 + digit);
                    value /= 10;
                }
                textLength += length;
                textSpans[ID_LENGTH] += length;
            }
            else {
                // Zero comes here because the digit loop would count no digits for it; negative
                // values keep their minus sign.
                String t = Integer.toString(ids[i]);
                System.arraycopy(t.getBytes(), 0, textBuffer, textLength, t.length());
                textSpans[ID_LENGTH] += t.length();
                textLength += t.length();
            }
            // The dot goes between components only, never after the last one.
            if(i < (ids.length - 1)) {
                textBuffer[textLength++] = (byte)'.';
                textSpans[ID_LENGTH] += 1;
            }
        }
    }

    /**
     * Returns a string representation of this object.
     *
     * @return The string.
     */
    public String toString() {
        return format("index,protocolId,protocolName,protocolDescription", ",");
    }

    /**
     * Returns the dotted name of this protocol, prefixed by the names of its
     * parents; empty for an entry without a parent.
     *
     * @return The name.
     */
    public final String getProtocolName() {
        // Recurses up the parent chain; the top entry returns "" and so never appears, giving
        // "ether2.ip.tcp" for a chain of root, ether2, ip and tcp.
        if(parent != null) {
            String s = parent.getProtocolName();
            if(s != null && s.length() > 0) {
                return s + "." + getName();
            }
            else {
                return getName();
            }
        }
        else {
            return "";
        }
    }

    /**
     * Finds the directory index of the child entry registered under the given id.
     *
     * @param level The child protocol id.
     * @return The index, or -1 if not found.
     */
    public int findIndex(int level) {
        // A negative level reads the shared last slot; a leaf, or a level of 65537 or more,
        // returns -1.
        if(indexes != null && level < indexes.length) {
            if(level >= 0) {
                return indexes[level];
            }
            else {
                return indexes[indexes.length - 1];
            }
        }
        return -1;
    }

    /**
     * Returns the descriptive name of this protocol entry.
     *
     * @return The name.
     */
    public final String getName() {
        int index = textSpans[NAME_START];
        return new String(textBuffer, index, textSpans[NAME_LENGTH]);
    }

    /**
     * Determines whether this protocol entry is a leaf.
     */
    public boolean isLeaf() {
        // An entry is a leaf until registerEntry has been called on it at least once, whatever ids
        // were registered.
        if(indexes != null) {
            return false;
        }
        else {
            return true;
        }
    }

    public String toXml() throws OutOfMemoryError {
        StringBuffer xml = new StringBuffer(300);
        return xml.toString();
    }

    /**
     * Returns the set of non-negative child protocol ids registered with
     * this entry.
     *
     * @return The bitmask, or null if none.
     */
    public BitSet getLeafBits() {
        // Returns the live set rather than a copy; it stays null until a non-negative child id is
        // registered.
        return leafBits;
    }
}
