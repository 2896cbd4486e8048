/*
 * Builds a tree of protocols keyed by integer id paths, where each entry's path is its parent's
 * path plus its own id, and resolves paths back to entries. The constructor creates a root with an
 * empty path and adds Ethernet at {1}. It then loads ids under {1} and {1, 2048} from two files,
 * and port numbers under the TCP and UDP prefixes from a third. Each load ends by adding a child
 * with id -1 named "unknown". Entries live in the inherited table, and each parent keeps links to
 * its children through registerEntry and findIndex, which findProtocol and addProtocol follow down
 * from the root.
 */
package com.bridalix.probe.stats;

import com.bridalix.probe.packet.EthernetFrame;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.BitSet;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Directory of protocols. Protocols are layered and identified by integer id
 * numbers. Layer n' protocol id is always formed as n'-1 protocol's path + the
 * protocol's id.
 */

public class ProtocolDirectory extends AbstractEntryMap {
    /*
     * The root is a special protocol instance. It's path is an empty array and
     * the name of the root is 'root'
     */

    private ProtocolEntry root;

    /**
     * Fixed parent paths; each repeats the ids of the levels above, so IP_PREFIX is {1, 2048},
     * TCP_PREFIX {1, 2048, 6} and UDP_PREFIX {1, 2048, 17}.
     */
    static final int[] ETHER_PREFIX =
            new int[] { 1 };

    static final int[] IP_PREFIX =
            new int[] { ETHER_PREFIX[0], 2048 };

    static final int[] TCP_PREFIX =
            new int[] { ETHER_PREFIX[0], IP_PREFIX[1], 6 };

    static final int[] UDP_PREFIX =
            new int[] { ETHER_PREFIX[0], IP_PREFIX[1], 17 };

    /**
     * Create a new protocol directory using 'config' directory for the protocol
     * configuration files.
     */

    public ProtocolDirectory() {
        this("config");
    }

    /**
     * Creates a new protocol directory and loads all the protocol
     * configuration info.
     */
    public ProtocolDirectory(String directory) {
        // A null or blank directory falls back to the relative path "config".
        if (directory == null || directory.trim().length() == 0) {
            directory = "config";
        }

        /*
         * Create the root entry
         */

        root = new ProtocolEntry(new int[] {}, "root", "root");

        /*
         * First add the highest level protocol - Ethernet
         */

        addProtocol(new int[] { 1 }, "ether", "Ethernet");

        /*
         * Load the protocol Files
         */

        System.out.println("reading ethernet protocol info...");
        // The Ethernet entry {1} already exists here, so every line of this file finds its parent;
        // ids are read in base 16 and the rest of each line serves as both name and description.
        loadProtocolFile(directory + "/protocols_ethernet.ini", 
        		ETHER_PREFIX, 2, 16);

        System.out.println("reading internet protocol info...");
        // Ids here are decimal, with a name field followed by a description.
        loadProtocolFile(directory + "/protocols_ip.ini",
            IP_PREFIX, 3, 10);

        System.out.println("reading tcp protocol info...");
        // The same file is read twice, and each pass keeps only the lines for its own transport.
        loadPortFile(directory + "/iana_port_numbers.ini", "tcp");

        System.out.println("reading udp protocol info...");
        loadPortFile(directory + "/iana_port_numbers.ini", "udp");
    }


    /**
     * Returns the deepest entry found along the given protocol path. If no
     * entry is found, null is returned.
     */

    public ProtocolEntry findProtocol(int[] protocolPath) {
        // Each id is looked up among the children of the last matched entry; an id with no match
        // is skipped and the walk stays where it is.
        ProtocolEntry entry;
        ProtocolEntry previous = root;

        if (protocolPath != null) {
            for (int i = 0; i < protocolPath.length; i++) {
                /*
                 * Get the index for the protocol with the given id at that
                 * level. If a valid index is found, set the entry to the
                 * protocol with that index.
                 */

                int id = protocolPath[i];
                // For example, if {1, 2048, 6} exists but has no child 7, the path {1, 2048, 6, 7}
                // returns the {1, 2048, 6} entry.
                int index = previous.findIndex(id);

                if (index >= 0) {
                    entry = (ProtocolEntry) getEntry(index);
                    previous = entry;
                }
            }
        }

        // The root is not in the entry table, so finishing on it means nothing matched, including
        // a null or empty path; that case returns null.
        if (previous == root) {
            previous = null;
        }

        return previous;
    }


    /**
     * Does nothing.
     */

    public void update(EthernetFrame packet) {
    }


    public static void main(String[] args) {
        // Times a full load from "config" and prints the elapsed milliseconds.
        long time = System.currentTimeMillis();

        new ProtocolDirectory();
        System.out.println("Protocol directory loaded: "
            + (System.currentTimeMillis() - time));
    }


    /**
     * Loads the given protocol configuration file. Each line starts with the
     * protocol id, followed by the name and description fields. Empty lines
     * and lines starting with '#' are skipped, and lines with an invalid id
     * are reported to the output.
     * 
     * @param fileName
     *            the protocol configuration file
     * @param parentId
     *            the id of the parent protocol or null if root protocol
     * @param fieldCount
     *            if 2, the rest of the line after the id is used as both the
     *            name and the description of the protocol. Otherwise the
     *            second field is the name and the rest of the line is the
     *            description.
     * @param protocolIdBase
     *            the numeric base of the protocol id string. This is the base
     *            used in converting the id string into an integer. Must be one
     *            of 8, 10, 16
     * @throws IllegalArgumentException
     *             if the protocol id base is invalid or the file name is
     *             empty
     */

    private void loadProtocolFile(String fileName, int[] parentId, int fieldCount,
        int protocolIdBase) throws IllegalArgumentException {
        // Both argument checks throw before the file is opened.
        if (fileName == null || fileName.trim().length() == 0) {
            throw new IllegalArgumentException("File name is empty");
        }

        if (protocolIdBase != 8 && protocolIdBase != 10 && protocolIdBase != 16) {
            throw new IllegalArgumentException("Number base is invalid: "
                + protocolIdBase);
        }

        // A missing or unreadable file is only reported on standard output; the method still goes
        // on to add the unknown entry below.
        try (FileInputStream fis = new FileInputStream(fileName);
            BufferedReader data =
                    new BufferedReader(new InputStreamReader(fis))) {
            StringTokenizer st;

            if (data != null) {
                int idValue;
                String line;

                while ((line = data.readLine()) != null) {
                    /*
                     * If this line is a comment or empty then don't bother to
                     * read any values.
                     */

                    if (line.trim().length() == 0 || line.startsWith("#")) {
                        continue;
                    }

                    try {
                        st = new StringTokenizer(line);
                        String id = st.nextToken().trim();

                        // For example, base 16 turns "0800" into 2048.
                        idValue = Integer.parseInt(id, protocolIdBase);
                        String name = "";
                        String desc = "";

                        /*
                         * If there are more fields, then get the name field
                         * and the description.
                         */

                        if (st.hasMoreTokens()) {
                            if (fieldCount == 2) {
                                // nextToken("\n") switches the delimiter to newline, so the token
                                // is the rest of the line after the id, then trimmed.
                                name = st.nextToken("\n").trim();
                                desc = name;
                            }
                            else {
                                /*
                                 * we have normal protocols with both name and
                                 * description. Get the name and fetch the rest
                                 * of the line for the description string.
                                 */

                                name = st.nextToken();

                                // The first word after the id is the name; the rest of the line,
                                // if any, is the description, otherwise it stays "".
                                if (st.hasMoreTokens()) {
                                    desc = st.nextToken("\n").trim();
                                }
                            }
                        }

                        /*
                         * Build the protocol path from the parent path and the
                         * id of this protocol.
                         */

                        int[] pathId =
                                new int[(parentId != null) ? parentId.length + 1
                                        : 1];
                        if (parentId != null) {
                            System.arraycopy(parentId, 0, pathId, 0, parentId.length);
                        }

                        // For example, parent {1, 2048} and id 6 give the path {1, 2048, 6}.
                        pathId[pathId.length - 1] = idValue;
                        addProtocol(pathId, name, desc);
                    }
                    catch (NumberFormatException nfe) {
                        // Only a bad id is caught per line; the line is reported and loading
                        // continues with the next one.
                        System.out.println("Invalid protocol ID number: " + line);
                    }
                }
            }
        }
        catch (FileNotFoundException fe) {
            // A missing file prints a message and leaves this level with only the unknown entry.
            System.out.println("could not find file: " + fileName);
        }
        catch (IOException ie) {
            System.out.println("Could not read: " + fileName);
            ie.printStackTrace();
        }

        /*
         * Add an end entry with id -1 that we refer to as the unknown protocol.
         */

        int[] pathId =
                new int[(parentId != null) ? parentId.length + 1 : 1];
        if (parentId != null) {
            System.arraycopy(parentId, 0, pathId, 0, parentId.length);
        }

        // The unknown entry is added after all lines, even when the file could not be read, so
        // every loaded level has a -1 child.
        pathId[pathId.length - 1] = -1;
        addProtocol(pathId, "unknown", "Unknown");
    }


    /**
     * Adds a protocol with the given path. The parent is found by walking the
     * path from the root up until the last element. If there does not exist
     * such an entry, an IllegalArgumentException is thrown to the caller.
     */

    public void addProtocol(int[] protocolPath, String protocolName,
        String description) {
        // A null or empty path is rejected; only the root has an empty path.
        if (protocolPath == null || protocolPath.length == 0) {
            throw new IllegalArgumentException("Invalid protocolId");
        }

        // A blank description falls back to the name.
        if (description == null || description.trim().length() == 0) {
            description = protocolName.toString();
        }

        ProtocolEntry entry = new ProtocolEntry(protocolPath, protocolName,
            description);

        /*
         * Add the entry to the map
         */

        super.add(entry);
        // super.add has placed the entry in the inherited table; the walk now goes down from the
        // root through every id but the last.
        ProtocolEntry parent = root;
        int index;

        /*
         * Find the parent for the last component of the id
         */

        for (int i = 0; i < protocolPath.length - 1; i++) {
            // An id with no match is skipped and the parent stays where it is, so adding {1, 2048,
            // 6, 80} while {1, 2048, 6} is absent registers the port under the deepest ancestor
            // that does exist.
            if ((index = parent.findIndex(protocolPath[i])) != -1) {
                parent = (ProtocolEntry) getEntry(index);
            }
        }

        if (parent != null) {
            // The link is set both ways: the parent registers the child, and the child records its
            // parent.
            parent.registerEntry(entry);
            entry.setParent(parent);
        }
        else {
            throw new IllegalArgumentException(
                "Could not find parent protocol");
        }
    }


    /**
     * Returns the filter of the entry findProtocol reaches, or null when no level of the path
     * matches.
     */
    public BitSet getProtocolFilter(int[] protocolId) {
        ProtocolEntry entry = findProtocol(protocolId);

        if (entry != null) {
            return entry.getLeafBits();
        }

        return null;
    }

    /**
     * Loads the port numbers file for the given transport protocol.
     * The data is in format: "service-name  port-number/transport-protocol  description".
     * A line that starts with a space has no service name field.
     * Each port of the given protocol (tcp or udp) is added under the path
     * of that protocol, followed by an unknown entry.
     * 
     * @param fileName
     * @param protocolName
     * @throws IllegalArgumentException
     */
    private void loadPortFile(String fileName, String protocolName) throws
        IllegalArgumentException {
        if (fileName == null || fileName.trim().length() == 0) {
            throw new IllegalArgumentException("File name is empty");
        }

        if (protocolName == null) {
            throw new IllegalArgumentException("protocol is NULL");
        }

        // Normalised, so "TCP" or " udp " is accepted as well.
        protocolName = protocolName.toLowerCase().trim();

        if (!protocolName.equals("tcp") && !protocolName.equals("udp")) {
            throw new IllegalArgumentException("Invalid protocol: "
                + protocolName);
        }

        // As with the protocol files, a missing or unreadable file is only reported, and the
        // unknown entry is still added.
        try (FileInputStream fis = new FileInputStream(fileName);
            BufferedReader data =
                    new BufferedReader(new InputStreamReader(fis))) {
            StringTokenizer st;

            if (data != null) {
                String line;

                while ((line = data.readLine()) != null) {
                    if (line.trim().length() == 0 || line.startsWith("#")) {
                        continue;
                    }

                    try {
                        st = new StringTokenizer(line);
                        int firstPort = -1;
                        int lastPort = firstPort;
                        String name = "";
                        String description;
                        String portField;

                        /*
                         * get the name of the service if the line does not
                         * start with a space
                         */

                        if (!line.startsWith(" ")) {
                            // When a line does not start with a space, its first token is the
                            // service name; otherwise the name stays "".
                            name = st.nextToken();
                        }

                        // For example "http 80/tcp web" gives the port field "80/tcp".
                        portField = st.nextToken().trim().toLowerCase();

                        /*
                         * If the found protocol is not the requested protocol
                         * then ignore the line
                         */

                        if (!portField.substring(portField.indexOf("/") + 1).equals(protocolName)) {
                            // Only the text after the slash is compared, so "80/tcp" passes the
                            // "tcp" pass and is skipped in the "udp" pass, and "80/sctp" in both.
                            continue;
                        }

                        /*
                         * Parse the first and last port from the port number
                         * or port range before the slash.
                         */

                        int index;

                        // Without a slash both ports stay -1, and the loop below adds the line
                        // under port id -1.
                        if ((index = portField.indexOf("/")) >= 0) {
                            portField = portField.substring(0, index);

                            // For example "6000-6063" gives ports 6000 to 6063, which the loop
                            // adds as 64 separate entries.
                            index = portField.indexOf("-");
                            if (index == -1) {
                                /*
                                 * if no range is given, first and last port are
                                 * equal
                                 */

                                firstPort = Integer.parseInt(portField);
                                lastPort = firstPort;
                            }
                            else {
                                firstPort = Integer.parseInt(portField
                                    .substring(0, index));
                                lastPort =
                                        Integer.parseInt(portField
                                            .substring(index + 1));
                            }
                        }

                        if (st.hasMoreTokens()) {
                            // The rest of the line is the description; with nothing left, the name
                            // is used, which is "" for a line starting with a space.
                            description = st.nextToken("\n").trim();
                        }
                        else {
                            description = name;
                        }

                        /*
                         * The path for this service is over the ETHERNET and IP
                         * protocols and the final lowest level protocol either
                         * TCP or UDP
                         */

                        int[] prefix = null;

                        if (protocolName.equals("tcp")) {
                            prefix = TCP_PREFIX;
                        }
                        else {
                            prefix = UDP_PREFIX;
                        }

                        // Each port in the range gets its own entry with the same name and
                        // description; a range whose first port is greater than its last adds
                        // nothing.
                        for (int portId = firstPort; portId <= lastPort; portId++) {
                            addProtocol(new int[] { ETHER_PREFIX[0],
                                IP_PREFIX[1], prefix[2], portId }, name,
                                description);
                        }
                    }
                    catch (NumberFormatException nfe) {
                        // A bad port number or a line missing its port field is reported, and
                        // loading continues.
                        System.out.println("Invalid port number: " + line);
                    }
                    catch (NoSuchElementException ne) {
                        System.out.println("Not enough fields in the port entry: "
                            + line);
                    }
                }
            }
        }
        catch (FileNotFoundException fe) {
            System.out.println("could not find file: " + fileName);
        }
        catch (IOException ie) {
            System.out.println("Could not read: " + fileName);
            ie.printStackTrace();
        }

        /*
         * Add an end entry with id -1 that we refer to as the unknown protocol.
         */

        int[] prefix = null;

        // The closing unknown entry goes under the same transport prefix, giving {1, 2048, 6, -1}
        // for TCP.
        if (protocolName.equals("tcp")) {
            prefix = TCP_PREFIX;
        }
        else {
            prefix = UDP_PREFIX;
        }

        // The prefix is always one of the two four-level... three-id prefixes here, so the path
        // always has four ids ending in -1.
        int[] pathId =
                new int[(prefix != null) ? prefix.length + 1 : 1];
        if (prefix != null) {
            System.arraycopy(prefix, 0, pathId, 0, prefix.length);
        }

        // Added after all lines, even if the file was missing, so each transport level has an
        // unknown child.
        pathId[pathId.length - 1] = -1;
        addProtocol(pathId, "unknown", "Unknown");
    }
}
