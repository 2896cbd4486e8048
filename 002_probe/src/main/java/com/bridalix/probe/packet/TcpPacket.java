/*
 * Decodes a TCP header inside the IP payload. The data-offset nibble gives the header length, and
 * the two ports choose the next protocol before linkNext passes on the payload. A port below 1024
 * wins, destination first; otherwise a port is used only when exactly one of the two is enabled in
 * the protocol set. The constructor sets the protocol to 6 from PATH_TCP.
 */
package com.bridalix.probe.packet;

import java.util.BitSet;

public class TcpPacket extends Packet
{
    public static final int [] PATH_TCP = new int[] {EthernetFrame.DEFAULT_PATH[0], IpPacket.PATH_IP[1], 6};

    private static final int TCP_FLAG = 0;
    private static final int TCP_PORT_OFFSET = 2;
    private static final int TCP_HEADER_LENGTH_OFFSET = 12;

    private int srcPort;
    private int dstPort;

    public void parse(byte [] data, int offset, int length)
    {
        super.parse(data, offset, length);

        // High nibble counts 32-bit words, so 0x50 gives 5 * 4 = 20 bytes.
        setHeaderLength(((data[offset + TCP_HEADER_LENGTH_OFFSET] & 0xF0) >> 4) * 4);

        srcPort = 0;
        srcPort |= (data[offset] & 0xFF) << 8;
        srcPort |= (data[offset + 1] & 0xFF);

        dstPort = 0;
        dstPort |= (data[offset + TCP_PORT_OFFSET] & 0xFF) << 8;
        dstPort |= (data[offset + TCP_PORT_OFFSET + 1] & 0xFF);

        // Ports 51000 to 80 and 80 to 51000 both give 80. Low ports are taken even when not
        // enabled, and without a registered child they end at ROOT.
        if(dstPort < 1024)
        {
            setNextProtocol(dstPort);
        }
        else if(srcPort < 1024)
        {
            setNextProtocol(srcPort);
        }
        else if(supportsProtocol(srcPort) && !supportsProtocol(dstPort))
        {
            setNextProtocol(srcPort);
        }
        else if(!supportsProtocol(srcPort) && supportsProtocol(dstPort))
        {
            setNextProtocol(dstPort);
        }
        else if(supportsProtocol(srcPort) && supportsProtocol(dstPort))
        {
            //...don't know which one to choose - default to none..
            setNextProtocol(NONE);
        }
        else
        {
            //dunno...
            setNextProtocol(NONE);
        }

        linkNext(getNextProtocol());
    }

    public TcpPacket(BitSet protocols)
    {
        super(protocols);

        setProtocol(PATH_TCP[PATH_TCP.length - 1]);
    }

    public final int getSrcPort()
    {
        return srcPort;
    }

    public final int getDstPort()
    {
        return dstPort;
    }
}
