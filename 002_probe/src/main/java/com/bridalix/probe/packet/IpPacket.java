/*
 * Decodes an IPv4 header found at offset in the shared buffer. It copies the four-byte source and
 * destination addresses and takes the protocol byte as the next protocol if the set enables it. It
 * then derives the header length from the IHL nibble and replaces length with the header's total
 * length before linking the next handler. The constructor fixes this packet's protocol to 0x0800,
 * the last element of PATH_IP.
 */
package com.bridalix.probe.packet;

import java.util.BitSet;

public class IpPacket extends Packet
{
    //...path to this protocol...
    public static final int [] PATH_IP = new int[] {EthernetFrame.DEFAULT_PATH[0], 0x0800};

    //IP specific offsets
    private static final int VERSION_OFFSET = 0;
    private static final int TOTAL_LENGTH_OFFSET = 2;
    private static final int PROTOCOL_OFFSET = 9;
    private static final int SRC_ADDRESS_OFFSET = 12;
    private static final int DST_ADDRESS_OFFSET = 16;

    public void parse(byte [] data, int offset, int length)
    {
        super.parse(data, offset, length);

        System.arraycopy(data, offset + SRC_ADDRESS_OFFSET, sourceAddress, 0, 4);
        System.arraycopy(data, offset + DST_ADDRESS_OFFSET, destAddress, 0, 4);

        //Get next protocol
        int nextProtocol = data[offset + PROTOCOL_OFFSET] & 0x00FF;

        if(supportsProtocol(nextProtocol))
        {
            setNextProtocol(nextProtocol);
        }
        else
        {
            // Unknown protocol numbers are logged and end the chain at ROOT.
            System.out.println("unknown IP packet: " + nextProtocol);
            setNextProtocol(NONE);
        }

        //Get length - how much data field to read - could be less than length of ethernet frame
        setHeaderLength((data[offset] & 0x0F) * 4);

        // The header length above is the low nibble times four, so 0x45 gives 20. The total length
        // field then replaces the frame length, so a frame padded to 60 bytes with an IP total
        // length of 40 yields 40, and this is what the child receives.
        this.length = 0;
        this.length |= (data[offset + TOTAL_LENGTH_OFFSET] & 0xFF) << 8;
        this.length |= (data[offset + TOTAL_LENGTH_OFFSET + 1] & 0xFF);

        linkNext(getNextProtocol());
    }

    public IpPacket(BitSet protocols)
    {
        super(protocols);

        sourceAddress = new byte [4];
        destAddress = new byte [4];

        setProtocol(PATH_IP[PATH_IP.length - 1]);
    }
}
