/*
 * Base node for a chain of protocol decoders that share one byte array. Each node stores the
 * buffer with its own offset and length, a protocol id, the next protocol's id, a header length
 * and a path of ids from the frame root. Subclasses parse their header, set the header length and
 * next protocol, then call linkNext, which parses the child registered under that id at offset
 * plus header length. Children must be registered with setChild beforehand; ids without a child
 * end at one static ROOT shared by all chains. Handlers are reused, so each parse overwrites the
 * previous frame's state.
 */
package com.bridalix.probe.packet;

import java.util.BitSet;

/**
 * A packet object can be seen as a kind of a <sup>linked list</sup>/<sub>tree</sub>
 * where each object contains a reference to the next packet in the chain.
 *
 * <p>This class is extended by the specific protocol handlers.</p>
 */
public class Packet
{
	/**
	 * Marks no next protocol; getChild returns null for it because negative indexes are rejected.
	 */
	public static final int NONE = -1;

    protected byte [] data;
    protected int length;
    /**
     * Sized for IPv4 by default; subclasses replace both arrays with their own address length.
     */
    protected byte [] sourceAddress = new byte[4];
    protected byte [] destAddress = new byte[sourceAddress.length];

    private int protocol;
    /**
     * Always one of the pathCache arrays, so extendPath changes it without allocating.
     */
    private int [] path;
    /**
     * pathCache[i] has length i, giving reusable path arrays for depths 0 to 9.
     */
    private int [][] pathCache = new int [10][];

    private Packet next;
    /**
     * Handlers indexed by protocol id, such as an EtherType or a port; allocated on the first
     * setChild.
     */
    private Packet [] children;
    private BitSet protocols;
    /**
     * Shared end-of-chain packet created with no protocol set, so supportsProtocol is false for
     * it.
     */
    private static Packet ROOT = new Packet(null);
    private int nextProtocol;
    private int headerLength;
    private int offset;

    {
        // Runs for every instance, ROOT included, before the constructor body.
        for(int i = 0; i < pathCache.length; i++)
        {
            pathCache[i] = new int[i];
        }

        //Default path - must be updated when protocol known
        path = pathCache[1];
    }

    /**
     * Copies the parent path into the cached array one longer and appends protocol, so parent {1,
     * 0x0800} and protocol 6 give {1, 0x0800, 6}. With no parent, the path is just {protocol}.
     * Because the arrays are reused, a path obtained earlier from getPath changes when the packet
     * is parsed again.
     */
    protected void extendPath(int [] parentPath, int protocol)
    {
        if(parentPath != null)
        {
            //...try to find a path that is long enough...
            path = pathCache[parentPath.length + 1];
            System.arraycopy(parentPath, 0, path, 0, parentPath.length);
            path[path.length - 1] = protocol;
        }
        else
        {
            path = pathCache[1];
            path[0] = protocol;
        }
    }

    public int [] getPath()
    {
        return path;
    }

    /**
     * Reads the BitSet given to the constructor; a null set enables nothing.
     */
    public boolean supportsProtocol(int protocol)
    {
        if(protocols != null)
        {
            return protocols.get(protocol);
        }

        return false;
    }

    /**
     * Only records the buffer and position; subclasses call this first and then decode their
     * header.
     */
    public void parse(byte [] data, int offset, int length)
    {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Returns null for ids outside the array, or when no child has been registered.
     */
    public Packet getChild(int index)
    {
        if(children != null)
        {
            if(index < 0 || index >= children.length)
            {
                return null;
            }

            return children[index];
        }

        return null;
    }

	public Packet(BitSet protocols)
    {
        this.protocols = protocols;
	}

    /**
     * Like parse but also sets the protocol; linkNext uses it to reset ROOT without decoding
     * anything.
     */
    public void init(byte [] data, int offset, int length, int protocol)
    {
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.protocol = protocol;
    }

    /**
     * Ignores indexes of 0 and below and null packets. The array starts with 254 slots and grows
     * to index + 1, capped at 65536, so setChild(0x0800, ip) grows it to 2049 slots. An index of
     * 65536 or more still grows the array to the cap, but the packet is not stored.
     */
    public void setChild(int index, Packet packet)
    {
        if(index > 0 && packet != null)
        {
            if(children == null)
            {
                children = new Packet [254];
            }

            if(index >= children.length)
            {
                Packet [] array = new Packet [Math.min(index + 1, 65536)];
                System.arraycopy(children, 0, array, 0, children.length);
                children = array;
            }

            if(index < children.length)
            {
                children[index] = packet;
            }
        }
    }

    public byte [] getSourceAddress()
    {
        return sourceAddress;
    }

    public byte [] getDestAddress()
    {
        return destAddress;
    }

    /**
     * Prints the first length bytes of the buffer, starting at index 0 rather than offset. Each
     * line holds 16 hex bytes with a three-digit decimal offset and an ASCII column. Codes below
     * 32, which includes every byte above 127 because Java bytes are signed, and 127 itself are
     * shown as '.'.
     */
    public void dump()
    {
        final int BYTES_PER_LINE = 16;

        int byteNum = 0;
        int offset = 0;
        int length = this.length;
        String asciiLine = "";

        for(int i = 0; i < length; i++)
        {
            if(byteNum == 0)
            {
                if(offset < 10)
                {
                    System.out.print("00" + offset + ": ");
                }
                else if(offset < 100)
                {
                    System.out.print("0" + offset + ": ");
                }
                else
                {
                    System.out.print(offset + ": ");
                }
            }

            // toHexString sign-extends negative bytes, so (byte)0xAB gives ffffffab, and only the
            // last two digits are kept.
            String dataByte = Integer.toHexString(data[i]);

            if(dataByte.length() > 2)
            {
                dataByte = dataByte.substring(dataByte.length() - 2, dataByte.length());
            }
            else if(dataByte.length() == 1)
            {
                dataByte = "0" + dataByte;
            }

            System.out.print(dataByte + " ");

            asciiLine += (char)data[i];

            //Not printable - converted to '.'
            if((data[i] < 32) || (data[i] == 127))
            {
                asciiLine = asciiLine.substring(0, asciiLine.length() -1);
                asciiLine += ".";
            }

            byteNum++;

            if(byteNum >= BYTES_PER_LINE)
            {
                byteNum = 0;
                offset += BYTES_PER_LINE;
                System.out.println(" " + asciiLine);
                asciiLine = "";
            }
        }

        //...mabe one last line is left....
        for(int i = 0; i < BYTES_PER_LINE - byteNum; i++)
        {
            // Pads the last partial row so its ASCII column lines up; when the data ends exactly
            // on a full row, a row of blanks is printed.
            System.out.print("   ");
        }

        System.out.println(" " + asciiLine);

        System.out.println();
        System.out.println();
    }

    public void setProtocol(int protocol)
    {
        this.protocol = protocol;
    }

    public int getProtocol()
    {
        return this.protocol;
    }

    public void setNextProtocol(int nextProtocol)
    {
        this.nextProtocol = nextProtocol;
    }

    public int getNextProtocol()
    {
        return this.nextProtocol;
    }

    public int getOffset()
    {
        return offset;
    }

    /**
     * Finds a TCP segment where address and port are on the same side: source port with source IP,
     * or destination port with destination IP. The IP header is read at index getHeaderLength() of
     * the buffer, 14 for an Ethernet II frame, and its protocol byte must be 6. A null address
     * never matches.
     */
    public final boolean matches(byte [] address, int port)
    {
        boolean match = false;

        if(address != null)
        {
            if(getNextProtocol() == IpPacket.PATH_IP[IpPacket.PATH_IP.length - 1])
            {
                int pos = getHeaderLength();

                if(data[pos + 9] == 6)
                {
                    // With IHL byte 0x45 at pos 14, the TCP ports start at 14 + 20 = 34.
                    int tcpPos = pos + (data[pos] & 0xF) * 4;

                    //Get source port
                    int port1 = 0;
                    port1 |= (data[tcpPos] & 0xFF) << 8;
                    port1 |= (data[tcpPos + 1] & 0xFF);

                    //Get dest port
                    int port2 = 0;
                    port2 |= (data[tcpPos + 2] & 0xFF) << 8;
                    port2 |= (data[tcpPos + 3] & 0xFF);

                    //IP addresses are read from the IP header
                    if((port1 == port) && matchAddress(address, data, pos + 12))
                    {
                        match = true;
                    }
                    else if((port2 == port) && matchAddress(address, data, pos + 16))
                    {
                        match = true;
                    }
                }
            }
        }

        return match;
    }

    public Packet getNext()
    {
        return next;
    }

    /**
     * Must run after the header length and path are set, because the child is parsed at offset +
     * header length with this packet's getLength() and extends this path. With no registered
     * child, the shared ROOT is reinitialised and linked instead, so getNext is never null once
     * linkNext has run; every chain that ends there overwrites ROOT's fields.
     */
    protected void linkNext(int protocol)
    {
        next = getChild(protocol);

        if(next != null)
        {
            next.extendPath(path, protocol);
            next.parse(data, offset + getHeaderLength(), getLength());
        }
        else
        {
            //...use the ROOT object as the singleton element...
            ROOT.extendPath(path, protocol);
            ROOT.init(data, offset + getHeaderLength(), getLength(), protocol);
            next = ROOT;
        }
    }

    public int getLength()
    {
        return this.length;
    }

    public void setHeaderLength(int headerLength)
    {
        this.headerLength = headerLength;
    }

    public int getHeaderLength()
    {
        return headerLength;
    }

    /**
     * True only for a four-byte address equal to bytes[offset] through bytes[offset + 3]; a null
     * array, another length or too short a buffer gives false.
     */
    private boolean matchAddress(byte [] address, byte [] bytes, int offset)
    {
        boolean match = true;

        if(address != null && address.length == 4)
        {
            if(bytes != null && bytes.length >= offset + 4)
            {
                for(int i = 0; i < 4; i++)
                {
                    if(address[i] != bytes[i + offset])
                    {
                        match = false;
                        break;
                    }
                }
            }
            else
            {
                match = false;
            }
        }
        else
        {
            match = false;
        }

        return match;
    }
}
