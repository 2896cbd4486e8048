package com.bridalix.probe.client;

import com.bridalix.probe.TestFrames;
import com.bridalix.probe.server.Probe;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

/**
 * Test-only: a probe on a free port playing a frame file back once. Hosts 10.0.0.1 (card
 * 00:00:0c:01:02:03), .2 (08:00:20:04:05:06) and .3 (00:00:0c:0a:0b:0c) talk HTTP, DNS and SSH, with
 * one ARP frame; five seconds later .1 sends SMTP to .3.
 */
class ProbeFixture {

	static final long LATER_MS = 5000;

	static String start() throws Exception {
		File file = File.createTempFile("frames", ".dat");
		file.deleteOnExit();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			long time = 1000;
			int[][] traffic = {{1, 2, 6, 40000, 80, 5}, {2, 1, 6, 80, 40000, 4}, {1, 3, 17, 5000, 53, 3},
					{3, 1, 17, 53, 5000, 3}, {3, 2, 6, 40001, 22, 6}};
			for (int[] t : traffic)
				for (int i = 0; i < t[5]; i++)
					time = write(out, time, ip(t[0], t[1], t[2], t[3], t[4]));
			time = write(out, time, TestFrames.arp(mac(1), 0));
			time += LATER_MS * 100; // played back 100 times as fast
			for (int i = 0; i < 7; i++)
				time = write(out, time, ip(1, 3, 6, 40002, 25));
		}
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		new Probe(port, -1, file.getPath(), false).start();
		return "http://127.0.0.1:" + port + "/";
	}

	private static long write(DataOutputStream out, long time, byte[] frame) throws Exception {
		out.writeLong(time);
		out.writeInt(frame.length);
		out.write(frame);
		return time + 10;
	}

	private static byte[] mac(int host) {
		return new byte[][] {{0, 0, 0x0c, 1, 2, 3}, {8, 0, 0x20, 4, 5, 6}, {0, 0, 0x0c, 0x0a, 0x0b, 0x0c}}[host - 1];
	}

	private static byte[] ip(int src, int dst, int protocol, int srcPort, int dstPort) {
		return TestFrames.ip(protocol, mac(src), mac(dst), "10.0.0." + src, "10.0.0." + dst, srcPort, dstPort, 40, 0);
	}
}
