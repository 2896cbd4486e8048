/*
 * Reusable capture slot: a 2048-byte array, its used length and a queue link.
 */
package com.bridalix.probe.packet;

public class FrameBuffer
{
    private static final int BUFFER_SIZE = 2048; //bytes
    public byte [] data;
    public int length;
    public FrameBuffer next;

    public FrameBuffer()
    {
        data = new byte [BUFFER_SIZE];
    }
}
