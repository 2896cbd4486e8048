/*
 * Runs the probe's jobs end to end: recording and live capture in a child JVM started through
 * LiveProbe, playback in this JVM, and argument errors through Probe's own main. Traffic comes
 * from UDP datagrams over loopback, and results are read from the recorded file, the process
 * output, or raw HTTP/1.0 requests that poll repeats until a reply passes a check. Each probe gets
 * its own HTTP port from freePort.
 */
package com.bridalix.probe.server;

import static com.bridalix.probe.TestFrames.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The probe's jobs as a user starts them. Live capture and recording need root (the driver's raw socket). */
class ProbeJobsTest
{
    /**
     * Asks for the network-layer host table as applet text: a timestamp line, then rows h_0, h_1
     * and so on with the five listed fields joined by '|'; timestamp=0 asks for every row.
     */
    private static final String NLHOST = "/?format=applet&data=nlhost&params=h_"
        + "&fields=address,inPackets,outPackets,inOctets,outOctets&fieldSeparator=|&timestamp=0";

    @TempDir
    Path dir;

    @Test
    void recordSavesTheNextNFramesWithoutGaps() throws Exception
    {
        Path file = dir.resolve("rec.dat");
        try(DatagramSocket sink = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
            DatagramSocket sender = new DatagramSocket())
        {
            // The probe records 40 frames into the file and must then exit by itself, which also
            // ends the send loop below.
            Process probe = java(LiveProbe.class.getName(), "" + freePort(), file.toString(), "40");
            long end = System.currentTimeMillis() + 30000;
            // Each datagram carries a rising 4-byte sequence number, one every 2 ms, until the
            // probe ends or 30 s pass.
            for(int seq = 0; probe.isAlive() && System.currentTimeMillis() < end; seq++)
            {
                byte [] payload = ByteBuffer.allocate(4).putInt(seq).array();
                sender.send(new DatagramPacket(payload, 4, sink.getLocalSocketAddress()));
                Thread.sleep(2);
            }
            String output = finish(probe);
            assertTrue(output.contains("Done saving frames"), output);

            List<Integer> printedLengths = new ArrayList<>();
            // The captured group is the number after the first comma, so "RECORD 3: 123, 46, "
            // gives 46.
            Matcher m = Pattern.compile("RECORD \\d+: \\d+, (\\d+), ").matcher(output);
            while(m.find())
            {
                printedLengths.add(Integer.valueOf(m.group(1)));
            }
            List<Integer> fileLengths = new ArrayList<>();
            List<Integer> sequence = new ArrayList<>();
            try(DataInputStream in = new DataInputStream(Files.newInputStream(file)))
            {
                for(;;)
                {
                    long time;
                    // The file has no header or record count, so end of file where a time would
                    // start is the normal end.
                    try { time = in.readLong(); } catch(EOFException eof) { break; }
                    assertTrue(time > 0);
                    byte [] frame = new byte [in.readInt()];
                    in.readFully(frame);
                    fileLengths.add(frame.length);
                    ByteBuffer b = ByteBuffer.wrap(frame);
                    // 46 = 14 Ethernet + 20 IP + 8 UDP + 4 payload; offset 12 is the EtherType, 23
                    // = 14 + 9 the IP protocol byte, 36 = 14 + 20 + 2 the UDP destination port and
                    // 42 the payload, so only datagrams to the sink are picked; masking with
                    // 0xFFFF turns the signed short into a port number.
                    if(frame.length == 46 && b.getShort(12) == 0x0800 && frame[23] == 17
                        && (b.getShort(36) & 0xFFFF) == sink.getLocalPort())
                    {
                        sequence.add(b.getInt(42));
                    }
                }
            }
            assertEquals(40, fileLengths.size());
            // Same lengths in the same order ties each printed line to one saved record.
            assertEquals(printedLengths, fileLengths);
            assertTrue(sequence.size() >= 10, "own datagrams recorded: " + sequence);
            // Each sequence number must be one more than the one before, so no datagram between
            // the first and last recorded is missing from the file.
            for(int i = 1; i < sequence.size(); i++)
            {
                assertEquals(sequence.get(i - 1) + 1, sequence.get(i), "datagrams in the file: " + sequence);
            }
        }
    }

    @Test
    void playbackOnceServesTheHostsOfTheFile() throws Exception
    {
        int port = freePort();
        String self = InetAddress.getLocalHost().getHostAddress();
        // Three 54-byte TCP frames from .1 to .2, one 200-byte reply (54 + 146), an ARP frame, and
        // a frame to this host at the probe's own HTTP port.
        Path file = frameFile(dir,
            ip(6, MAC_A, MAC_B, "192.0.2.1", "192.0.2.2", 40000, 80, 0, 60),
            ip(6, MAC_A, MAC_B, "192.0.2.1", "192.0.2.2", 40000, 80, 0, 60),
            ip(6, MAC_A, MAC_B, "192.0.2.1", "192.0.2.2", 40000, 80, 0, 60),
            ip(6, MAC_B, MAC_A, "192.0.2.2", "192.0.2.1", 80, 40000, 146, 0),
            arp(MAC_A, 60),
            ip(6, MAC_A, MAC_B, "192.0.2.1", self, 40001, port, 0, 0));

        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // stdout is swapped to capture the probe's start messages and restored in finally even if
        // start throws.
        System.setOut(new PrintStream(console, true));
        try
        {
            // Count -1 and false play the file once; the test expects start to return with its
            // start messages already printed.
            new Probe(port, -1, file.toString(), false).start();
        }
        finally
        {
            System.setOut(stdout);
        }
        assertTrue(console.toString().contains("Probe will playback from '" + file + "'"), console.toString());
        assertTrue(console.toString().contains("Probe is running"), console.toString());

        String expected = "h_0=192.0.2.2|3|1|162|200\nh_1=192.0.2.1|1|3|200|162\n";
        // The timestamp line changes between replies, so it is dropped before comparing.
        assertEquals(expected, poll(port, NLHOST, body -> body.endsWith(expected)).replaceFirst("timestamp=\\d+\n", ""));
    }

    @Test
    void liveCaptureFillsTheTablesAsTrafficFlows() throws Exception
    {
        int port = freePort();
        Process probe = java(LiveProbe.class.getName(), "" + port);
        try(DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0)))
        {
            // This first poll only waits until the probe answers at all.
            poll(port, NLHOST, body -> body.startsWith("timestamp="));
            send(socket, 20);
            long first = inPackets(poll(port, NLHOST, body -> inPackets(body) >= 20));
            send(socket, 20);
            poll(port, NLHOST, body -> inPackets(body) >= first + 20);
        }
        finally
        {
            // Waiting after destroy makes sure the capture process has ended before the test
            // returns.
            probe.destroy();
            probe.waitFor();
        }
    }

    @Test
    void wrongUsagePrintsTheProbesMessages() throws Exception
    {
        String probe = Probe.class.getName();
        // finish demands exit status 0 even for these errors; trim drops the trailing newline.
        assertEquals("Invalid mode: -x, valid modes are -r, -p, and -ps", finish(java(probe, "-x", "f")).trim());
        assertEquals("ERROR: Need a frame count parameter", finish(java(probe, "-r", "f")).trim());
        assertEquals("Invalid number of frames: abc", finish(java(probe, "-r", "f", "abc")).trim());
        assertEquals("Usage: Probe -rp frameFile [frameCount]", finish(java(probe, "a")).trim());
    }

    private static Process java(String mainClass, String ... args) throws IOException
    {
        // Uses the same JDK as the tests; the class paths are relative, so tests must run from the
        // module directory.
        List<String> command = new ArrayList<>(List.of(
            System.getProperty("java.home") + "/bin/java",
            "-cp", "target/classes" + File.pathSeparator + "target/test-classes", mainClass));
        command.addAll(List.of(args));
        // Merging stderr into stdout lets finish see error messages in one stream.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** Waits for the process to end by itself and returns its output. */
    private static String finish(Process process) throws Exception
    {
        // On timeout the process is killed first so it does not outlive the test, then the
        // assertion fails.
        boolean ended = process.waitFor(30, TimeUnit.SECONDS);
        if(!ended)
        {
            process.destroyForcibly();
        }
        assertTrue(ended, "process did not end");
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.exitValue(), output);
        return output;
    }

    private static int freePort() throws IOException
    {
        // Port 0 lets the system pick a free port, released when the socket closes so the probe
        // can bind it.
        try(ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    private static void send(DatagramSocket socket, int count) throws IOException
    {
        for(int i = 0; i < count; i++)
        {
            socket.send(new DatagramPacket(new byte [8], 8, socket.getLocalSocketAddress()));
        }
    }

    /** The inPackets column of the 127.0.0.1 row of an nlhost reply, 0 without one. */
    private static long inPackets(String body)
    {
        Matcher m = Pattern.compile("=127\\.0\\.0\\.1\\|(\\d+)\\|").matcher(body);
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    /** Asks the probe's HTTP port until the reply body passes the check (at most 20 s). */
    private static String poll(int port, String path, Predicate<String> done) throws Exception
    {
        String body = null;
        // Retries every 200 ms; the sleep sits in the loop's update step, so it runs after each
        // failed try.
        for(long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200))
        {
            try(Socket socket = new Socket("127.0.0.1", port))
            {
                // readAllBytes returns only once the probe closes the connection, which this
                // HTTP/1.0 request relies on.
                socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
                body = reply.substring(reply.indexOf("\r\n\r\n") + 4);
                if(done.test(body))
                {
                    return body;
                }
            }
            catch(IOException notYet)
            {
            }
        }
        // fail throws, so the return below is never reached.
        fail("no such reply from port " + port + ", last: " + body);
        return null;
    }
}
