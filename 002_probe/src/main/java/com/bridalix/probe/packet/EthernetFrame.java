/*
 * Decodes an Ethernet frame at the root of the packet chain. parse records the buffer through
 * Packet.parse, copies both six-byte MAC addresses and reads the two-byte type/length field at
 * byte 12. Values above 1500 are Ethernet II EtherTypes, used as the next protocol only if the
 * protocol set enables them. Smaller values are 802.3 lengths, and selectProtocol then inspects
 * the two bytes after the header. With the header length and next protocol set, extendPath starts
 * the path with this frame's protocol and linkNext hands the rest of the buffer to the matching
 * child; getLength, getPacket and getFrameType read the result afterwards.
 */
package com.bridalix.probe.packet;

import java.util.BitSet;

public class EthernetFrame extends Packet
{
    /**
     * Protocol id of an Ethernet frame as the single element of its path; the IP, TCP and UDP
     * paths start with this value.
     */
    public static final int [] DEFAULT_PATH = new int [] {1};

    /**
     * Values returned by getFrameType, chosen from the first destination address byte.
     */
    public static final int TYPE_UNICAST = 0;
    public static final int TYPE_MULTICAST = 1;
    public static final int TYPE_BROADCAST = 2;

    /**
     * Lowest bit of the first destination byte, set for group addresses (multicast and broadcast).
     */
    private static final int GROUP_BIT_MASK = 0x01;

    private static final int ETHERTYPE_IPX = 0x8137;
    private static final int ETHERTYPE_TEST = 0xF0F0;
    private static final int HEADER_LENGTH = 14;

    /**
     * 17 is the 14-byte header plus three LLC bytes; 22 adds the five SNAP bytes, which end with
     * the two-byte protocol id.
     */
    private static final int LLC_HEADER_LENGTH = 17;
    private static final int SNAP_HEADER_LENGTH = 22;
    private static final int ETHERNET_II_HEADER_LENGTH = 14;

    /**
     * Type/length values up to this are 802.3 payload lengths; larger ones are EtherTypes.
     */
    private static final int MAX_PAYLOAD_LENGTH = 1500; //...in bytes...

    private static final int PATH_NONE = 0;

    //Ethernet frame
    private static final int ADDRESS_LENGTH = 6;
    /**
     * Type/length follows the destination and source addresses: 6 + 6 = 12.
     */
    private static final int TYPE_OFFSET = 12;

    //Payload
    private static final int PAYLOAD_OFFSET = 14;
    private static final int SECOND_TYPE_OFFSET = 15; //SNAP("0xaaaa" ==> 170,170)

    //SNAP (IEEE 802.2 Logical Link Control)
    private static final int SNAP_OFFSET = 16;
    /**
     * 14 header bytes + 3 LLC bytes + 3 SNAP organisation bytes = 20.
     */
    private static final int SNAP_PROTOCOL_OFFSET = 20;

    public void parse(byte [] data, int offset, int length)
    {
        // A null buffer leaves the frame's previous state as it was, and no child is parsed.
        if(data == null)
        {
            return;
        }

        // Stores data, offset and length; selectProtocol and getFrameType later read this stored
        // buffer.
        super.parse(data, offset, length);

        // Addresses are read from index 0 of the buffer, not from offset: destination at bytes
        // 0-5, source at bytes 6-11.
        System.arraycopy(data, ADDRESS_LENGTH, sourceAddress, 0, sourceAddress.length);
        System.arraycopy(data, 0, destAddress, 0, destAddress.length);

        //Get EtherType
        int ethertype = 0;

        // Big-endian read; bytes 0x08 0x00 give 0x0800 (2048), above 1500 and so an EtherType,
        // while a value such as 46 would be an 802.3 length.
        ethertype |= (data[TYPE_OFFSET] & 0xFF) << 8;
        ethertype |= (data[TYPE_OFFSET + 1] & 0xFF);

        //Identify frame encoding scheme & parse next protocol
        setProtocol(DEFAULT_PATH[0]);

        if(ethertype > MAX_PAYLOAD_LENGTH)
        {
            if(supportsProtocol(ethertype))
            {
                setNextProtocol(ethertype);
            }
            else
            {
                // Unsupported EtherTypes end the chain, and linkNext falls back to the shared ROOT
                // packet.
                setNextProtocol(NONE);
            }

            //Can't do much from here
            setHeaderLength(ETHERNET_II_HEADER_LENGTH);
        }
        else
        {
            //Encapsulated payload...some of these calls will return NONE...
            selectProtocol();
        }

        // The path must be set before linkNext, because the child copies this frame's path and
        // appends its own id.
        extendPath(null, getProtocol());
        linkNext(getNextProtocol());
    }

    public EthernetFrame(BitSet protocols)
    {
        super(protocols);

        sourceAddress = new byte [6];
        destAddress = new byte [6];
    }

    /**
     * Picks the encoding from the two bytes after the header. 0xAA 0xAA is SNAP, with the protocol
     * id at bytes 20-21. 0xE0 0xE0 is Novell over LLC, and 0xFF 0xFF is raw 802.3 Novell, whose
     * payload begins right after the 14-byte header. 0xF0 0xF0 maps to the test type, and anything
     * else gets the LLC length and NONE.
     */
    private void selectProtocol()
    {

        int firstByte = 0;
        int secondByte = 0;
        int nextProtocol;
        int headerLength;

        firstByte = data[PAYLOAD_OFFSET] & 0xFF;
        secondByte = data[SECOND_TYPE_OFFSET] & 0xFF;

        if((firstByte == 0xAA) &&
          (secondByte == 0xAA))
        {
            headerLength = SNAP_HEADER_LENGTH;
            nextProtocol = 0;
            nextProtocol |= (data[SNAP_PROTOCOL_OFFSET] & 0xFF) << 8;
            nextProtocol |= (data[SNAP_PROTOCOL_OFFSET + 1] & 0xFF);
        }

        //Check for Novell
        else if((firstByte == 0xE0) &&
            (secondByte == 0xE0))
        {
            headerLength = LLC_HEADER_LENGTH;
            nextProtocol = ETHERTYPE_IPX;
        }
        else if((firstByte == 0xFF) &&
            (secondByte == 0xFF))
        {
            headerLength = HEADER_LENGTH;
            nextProtocol = ETHERTYPE_IPX;
        }
        else if((firstByte == 0xF0) &&
            (secondByte == 0xF0))
        {
            headerLength = LLC_HEADER_LENGTH;
            nextProtocol = ETHERTYPE_TEST;
        }
        else
        {
            //...who knows...
            headerLength = LLC_HEADER_LENGTH;
            nextProtocol = NONE;
        }

        // Ids chosen here are not checked with supportsProtocol; linkNext uses ROOT for any id
        // with no registered child, including NONE.
        setHeaderLength(headerLength);
        setNextProtocol(nextProtocol);
    }

    /**
     * For IP payloads, the frame length is the IP total length plus this header, so padding is
     * left out. For example, an IP total length of 40 with a 14-byte header gives 54 even when 60
     * bytes were captured. Otherwise the captured length given to parse is returned.
     */
    public int getLength()
    {
        if(getNextProtocol() == IpPacket.PATH_IP[1])
        {
            Packet p = getNext();
            if(p != null)
            {
                return p.getLength() + getHeaderLength();
            }
        }

        return length;
    }

    //...the network-layer packet, or null when the frame does not carry IP...
    public Packet getPacket()
    {
        // Also returns null when the chain ended at ROOT, since ROOT is a plain Packet.
        Packet p = getNext();
        return p instanceof IpPacket ? p : null;
    }

    public int getFrameType()
    {
        // Group bit clear means an individual address; ff:ff:ff:ff:ff:ff is broadcast, and any
        // other group address is multicast.
        if((data[0] & GROUP_BIT_MASK) == 0)
        {
            return TYPE_UNICAST;
        }
        else if((data[0] == (byte)0xFF) &&
            (data[1] == (byte)0xFF) &&
            (data[2] == (byte)0xFF) &&
            (data[3] == (byte)0xFF) &&
            (data[4] == (byte)0xFF) &&
            (data[5] == (byte)0xFF))
        {
            return TYPE_BROADCAST;
        }
        else
        {
            return TYPE_MULTICAST;
        }
    }
}
