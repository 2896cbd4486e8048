package com.bridalix.probe.server;

import java.io.IOException;

/**
 * Starts a live probe as Probe.main does, but on a given HTTP port, since tests may not take the
 * fixed 7030: {@code LiveProbe port} captures, {@code LiveProbe port file count} records.
 */
public class LiveProbe
{
    public static void main(String [] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
        Probe probe = args.length == 3 ? new Probe(port, Integer.parseInt(args[2]), args[1], false) : new Probe(port);
        probe.start();
    }
}
