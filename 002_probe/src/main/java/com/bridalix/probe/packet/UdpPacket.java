/*
 * Decodes the 8-byte UDP header inside the IP payload and reads both ports. A destination port
 * below 1024 wins, then a source port below 1024. For two equal high ports, that port is used if
 * enabled; otherwise a port is chosen only when exactly one side is enabled. linkNext then passes
 * the payload on, and the constructor sets the protocol to 17 from PATH_UDP.
 */
package com.bridalix.probe.packet;

import java.util.BitSet;

public class UdpPacket extends Packet
{
    //...path to this protocol...
    public static final int [] PATH_UDP = new int[] {EthernetFrame.DEFAULT_PATH[0], IpPacket.PATH_IP[1], 17};

    private static final int UDP_FLAG = 0;
    private static final int UDP_PORT_OFFSET = 2;
    private int srcPort;
    private int dstPort;

    public void parse(byte [] data, int offset, int length)
    {
        super.parse(data, offset, length);

        // UDP has no header options, so the payload always starts eight bytes in.
        setHeaderLength(8);

        srcPort = 0;
        srcPort |= (data[offset] & 0xFF) << 8;
        srcPort |= (data[offset + 1] & 0xFF);

        dstPort = 0;
        dstPort |= (data[offset + UDP_PORT_OFFSET] & 0xFF) << 8;
        dstPort |= (data[offset + UDP_PORT_OFFSET + 1] & 0xFF);

        if(dstPort < 1024)
        {
            setNextProtocol(dstPort);
        }
        else if(srcPort < 1024)
        {
            setNextProtocol(srcPort);
        }
        else if(srcPort == dstPort)
        {
            //Not sure what this is - try the port anyway
            if(supportsProtocol(srcPort))
            {
                // Ports 5000 to 5000 give 5000 only when bit 5000 is set in the protocol set.
                setNextProtocol(srcPort);
            }
            else
            {
                setNextProtocol(NONE);
            }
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

    public UdpPacket(BitSet protocols)
    {
        super(protocols);

        setProtocol(PATH_UDP[PATH_UDP.length - 1]);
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
