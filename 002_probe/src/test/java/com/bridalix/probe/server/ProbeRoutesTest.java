/*
 * Starts one probe in this JVM for the whole class, playing a frame file it writes itself, and
 * checks its HTTP routes through raw requests on plain sockets: applet tables, static files, XML
 * and XSL output, login, user creation and statistics reset. Tests run by @Order because later
 * ones change shared state (sessions, users, statistics), with the reset last. Requests can be
 * sent from a chosen local address, which the login tests use to act as a second client.
 */
package com.bridalix.probe.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The HTTP routes of a probe started as Probe.main starts it, in playback mode on a frame file
 * of four IP frames between three hosts and, 1.5 s of playback later, one broadcast ARP frame.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProbeRoutesTest
{
	static final String A = "00:00:0c:11:11:11", B = "00:00:0c:22:22:22", C = "08:00:20:33:33:33";
	/**
	 * Set once in startProbe and read by every request helper.
	 */
	static int port;

	/**
	 * Builds an Ethernet II frame: destination MAC, source MAC, the 2-byte type, then the payload,
	 * with no padding.
	 */
	static byte[] frame(String dst, String src, int type, byte[] payload)
	{
		ByteBuffer b = ByteBuffer.allocate(14 + payload.length);
		for (String mac : new String[] {dst, src})
			for (String x : mac.split(":"))
				b.put((byte)Integer.parseInt(x, 16));
		return b.putShort((short)type).put(payload).array();
	}

	static byte[] ip(int src, int dst, int proto, int srcPort, int dstPort)
	{
		// 40 bytes for TCP and 28 for UDP, also written as the IP total length.
		int len = 20 + (proto == 6 ? 20 : 8);
		// 0x45 is IPv4 with a 20-byte header; TTL 64, checksum 0, and addresses 10.0.0.src and
		// 10.0.0.dst, so src 1 becomes 10.0.0.1.
		ByteBuffer b = ByteBuffer.allocate(len).put((byte)0x45).put((byte)0).putShort((short)len).putInt(0)
			.put((byte)64).put((byte)proto).putShort((short)0).putInt(0x0a000000 | src).putInt(0x0a000000 | dst)
			.putShort((short)srcPort).putShort((short)dstPort);
		// UDP gets length field 8, header only; TCP gets sequence 1, acknowledgement 0 and data
		// offset 0x50 (20 bytes); remaining bytes stay zero.
		if (proto == 17)
			b.putShort((short)8);
		else
			b.putInt(1).putInt(0).put((byte)0x50);
		return b.array();
	}

	@BeforeAll
	static void startProbe() throws Exception
	{
		byte[][] frames = {
			frame(B, A, 0x0800, ip(1, 2, 6, 40000, 80)),
			frame(A, B, 0x0800, ip(2, 1, 6, 80, 40000)),
			frame(C, A, 0x0800, ip(1, 3, 17, 5000, 53)),
			frame(A, C, 0x0800, ip(3, 1, 17, 53, 5000)),
			frame("ff:ff:ff:ff:ff:ff", A, 0x0806, new byte[28])};
		File file = File.createTempFile("frames", ".dat");
		file.deleteOnExit();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
		{
			for (int i = 0; i < frames.length; i++)
			{
				// The IP frames share one time and the ARP frame comes 150000 later, so it is
				// played after the others.
				out.writeLong(i < 4 ? 1000 : 151000);
				out.writeInt(frames[i].length);
				out.write(frames[i]);
			}
		}
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		// Count -1 without repeat plays the file once.
		new Probe(port, -1, file.getPath(), false).start();
		// C appears only in the UDP frames, so seeing it means the IP frames are counted; the wait
		// lasts at most 100 × 20 ms = 2 s and does not fail on timeout.
		for (int i = 0; i < 100 && !get("/?format=applet&data=host&fields=address&params=p_&timestamp=0", null).contains(C); i++)
			Thread.sleep(20);
	}

	static String get(String path, String user) throws Exception
	{
		return send("GET " + path + " HTTP/1.0\r\n" + (user == null ? "" : "Authorization: Basic " + Base64.getEncoder().encodeToString(user.getBytes()) + "\r\n") + "\r\n");
	}

	static String send(String request) throws Exception
	{
		return send(request, "127.0.0.1");
	}

	static String send(String request, String from) throws Exception
	{
		// Binding the client side to from lets a test act as another loopback address such as
		// 127.0.0.2.
		try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName(from), 0))
		{
			OutputStream out = s.getOutputStream();
			out.write(request.getBytes());
			out.flush();
			InputStream in = s.getInputStream();
			return new String(in.readAllBytes());
		}
	}

	static String applet(String table, String fields, long timestamp) throws Exception
	{
		String reply = get("/?format=applet&data=" + table + "&fields=" + fields + "&params=p_&fieldSeparator=|&timestamp=" + timestamp, null);
		// Cutting at "timestamp=" drops the HTTP headers, leaving the timestamp line and rows
		// prefixed p_ with fields joined by '|'.
		return reply.substring(reply.indexOf("timestamp="));
	}

	@Test @Order(1)
	void appletTablesGiveThePlayedRowsThenOnlyTheChangedOnes() throws Exception
	{
		String host = applet("host", "address,inPackets,outPackets", 0);
		// A sent frames 1 and 3 and received 2 and 4, hence 2|2; B and C each exchanged one frame
		// with A.
		assertTrue(host.contains("=" + A + "|2|2\n") && host.contains("=" + B + "|1|1\n") && host.contains("=" + C + "|1|1\n"), host);
		assertTrue(applet("matrix", "srcAddress,dstAddress", 0).contains("=" + A + "|" + B + "\n"));
		assertTrue(applet("nlhost", "address", 0).contains("=10.0.0.3\n"));
		assertTrue(applet("nlmatrix", "srcAddress,dstAddress", 0).contains("=10.0.0.2|10.0.0.1\n"));
		assertTrue(applet("alhost", "address,protocolName", 0).contains("=10.0.0.3|ether.IP.udp.domain\n"));
		assertTrue(applet("almatrix", "srcAddress,dstAddress,protocolName", 0).contains("=10.0.0.1|10.0.0.2|ether.IP.tcp.http\n"));
		// Both TCP frames use port 80 on one side, so http counts 2.
		assertTrue(applet("protocol", "protocolName,packets", 0).contains("=ether.IP.tcp.http|2\n"));
		// 4 packets means the ARP frame has not been played yet.
		assertTrue(applet("ethernet", "packets", 0).contains("=4\n"));

		// "timestamp=" is 10 characters, so the value starts at index 10.
		long since = Long.parseLong(host.substring(10, host.indexOf('\n')));
		String changed = "";
		// Polls up to 200 × 20 ms = 4 s until a row comes back, which is when the ARP frame is
		// counted.
		for (int i = 0; i < 200 && !changed.contains("\np_"); i++, Thread.sleep(20))
			changed = applet("host", "address", since);
		// Only rows changed since that timestamp return: A as ARP sender and the broadcast
		// address.
		assertTrue(changed.contains("=" + A + "\n") && changed.contains("=ff:ff:ff:ff:ff:ff\n"), changed);
		assertFalse(changed.contains(B) || changed.contains(C), changed);
	}

	@Test @Order(2)
	void blankRequestLineAndNonNumericTimestampStillEndTheConnection() throws Exception
	{
		// A bare CRLF gets an empty reply, but the connection must still close within 10 s.
		assertEquals("", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> send("\r\n")));
		String reply = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> get("/?format=applet&data=host&fields=address&params=p_&timestamp=x", null));
		assertTrue(reply.contains("=" + A + "\n"), reply);
	}

	@Test @Order(2)
	void filesAreServedFromWwwroot() throws Exception
	{
		assertTrue(get("/", null).startsWith("HTTP/1.1 200 OK"));
		assertTrue(get("/", null).contains("/?format=user&command=viewall"));
		assertTrue(get("/nosuch.html", null).startsWith("HTTP/1.1 404 Not Found"));
	}

	@Test @Order(2)
	void statisticsAsXmlAndThroughTheShippedStylesheet() throws Exception
	{
		String xml = get("/?format=xml&data=host", null);
		assertTrue(xml.contains("<NetworkStatistics><Ho:Host") && xml.contains("<Ho:MacAddress>" + C + "</Ho:MacAddress>"), xml);
		String html = get("/?format=xsl&data=host&display=wwwroot/table.xsl", null);
		// The stylesheet at the display path turns the XML fields into table headers and cells.
		assertTrue(html.contains("<th>MacAddress</th>") && html.contains("<td>" + C + "</td>"), html);
		// The invalid data name comes back escaped in the error text.
		assertTrue(get("/?format=xml&data=x<y", null).endsWith("\r\n\r\nError: Invalid data request: x&lt;y"));
		String almatrix = get("/?format=xml&data=almatrix", null);
		assertTrue(almatrix.contains("<AlMa:SrcAddress>10.0.0.1</AlMa:SrcAddress><AlMa:SrcHostName>10.0.0.1</AlMa:SrcHostName><AlMa:DstAddress>10.0.0.2</AlMa:DstAddress>"
			+ "<AlMa:DstHostName>10.0.0.2</AlMa:DstHostName><AlMa:ProtocolName>ether.IP.tcp.http</AlMa:ProtocolName>"
			+ "<AlMa:ProtocolDescription>World Wide Web HTTP</AlMa:ProtocolDescription><AlMa:Packets>1</AlMa:Packets><AlMa:Octets>40</AlMa:Octets>"), almatrix);
	}

	@Test @Order(3)
	void loginWithBasicCredentialsThenLogout() throws Exception
	{
		// The account test:test is used without being created here; the online list follows its
		// login and logout.
		assertTrue(get("/?format=login", null).startsWith("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"probe\""));
		assertTrue(get("/?format=login", "test:wrong").startsWith("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"probe\""));
		assertTrue(get("/?format=login", "test:test").startsWith("HTTP/1.1 200 OK"));
		assertTrue(get("/?format=user&command=viewonline", null).endsWith("<br>\ntest<br>\n"));
		get("/?format=login&action=logout", null);
		assertTrue(get("/?format=user&command=viewonline", null).endsWith("follow...:<br>\n"));
	}

	@Test @Order(4)
	void postedCreateUserFormAddsAUserWhoCanLogIn() throws Exception
	{
		assertTrue(get("/?format=user&command=create", null).contains("action=\"/?manager=login\""));
		String empty = "realname=&username=&password=";
		// Content-Length matches the body exactly; all-empty fields give 400.
		assertTrue(send("POST /?manager=login HTTP/1.0\r\nContent-Length: " + empty.length() + "\r\n\r\n" + empty).startsWith("HTTP/1.1 400 Bad Request"));
		String body = "realname=Ann&username=ann&password=secret";
		assertTrue(send("POST /?manager=login HTTP/1.0\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).startsWith("HTTP/1.1 200 OK"));
		// The new user is listed after the existing test account.
		assertTrue(get("/?format=user&command=viewall", null).endsWith("test<br>\nann<br>\n"));
		assertTrue(get("/?format=login", "ann:secret").startsWith("HTTP/1.1 200 OK"));
		get("/?format=login&action=logout", null);
	}

	@Test @Order(5)
	void resetStatisticsOnlyForALoggedInClient() throws Exception
	{
		get("/?format=user&command=resetstatistics", null);
		// No client is logged in, so the reset is ignored and A is still listed.
		assertTrue(applet("host", "address", 0).contains(A));
		String login = "GET /?format=login HTTP/1.0\r\nAuthorization: Basic dGVzdDp0ZXN0\r\n\r\n";
		assertTrue(send(login, "127.0.0.2").startsWith("HTTP/1.1 200 OK"));
		get("/?format=user&command=resetstatistics", null);
		assertTrue(applet("host", "address", 0).contains(A));
		send("GET /?format=login&action=logout HTTP/1.0\r\n\r\n", "127.0.0.2");
		get("/?format=login", "test:test");
		get("/?format=user&command=resetstatistics", null);
		assertEquals("timestamp=0\n", applet("host", "address", 0));
		get("/?format=login&action=logout", null);
	}
}
