/*
 * Tests ProtocolPanel, which fetches rows from the probe over HTTP and merges
 * "prefix_index=fields" reply lines into a table keyed by entry index. panel() sets one up from
 * the JNLP parameters and queues every DataEvent it sends. Tests that need no fetch point it at
 * port 1 and feed replies to merge directly. Further tests cover column filters held while
 * updating is off, a selection that follows its entry, and option menus that pass a CommandEvent
 * with the selected row to the command source.
 */
package com.bridalix.probe.client;

import static org.junit.jupiter.api.Assertions.*;

import com.bridalix.view.ChangeListener;
import com.bridalix.view.DataEvent;
import com.bridalix.view.RefreshEvent;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class ProtocolPanelTest {

	/**
	 * One row's fields after the index: name, id and description; a reply line puts the index
	 * first and packets and octets last.
	 */
	static final String HTTP = "ether.IP.tcp.http|1.2048.6.80|World Wide Web HTTP";

	/**
	 * Filled from onDataUpdate; a poll with a timeout waits for fetches done off the test thread.
	 */
	final BlockingQueue<DataEvent> events = new LinkedBlockingQueue<>();

	/** A protocols panel set up from the shipped parameters, served from codeBase. */
	ProtocolPanel panel(String codeBase) throws Exception {
		ProtocolPanel panel = new ProtocolPanel("protocols");
		panel.setApplet(new JnlpStub(codeBase).applet());
		panel.setParameterPrefix("protocol_");
		panel.addChangeListener(new ChangeListener() {
			public void onDataUpdate(DataEvent event) {
				events.add(event);
			}

			public void onRefresh(RefreshEvent event) {}
		});
		panel.init();
		return panel;
	}

	@Test
	void requestsItsTableThenOnlyTheChangesSinceTheReturnedTimestamp() throws Exception {
		List<String> requests = new ArrayList<>();
		try (ServerSocket server = new ServerSocket(0)) {
			Thread probe = new Thread(() -> {
				// The local server answers two connections in turn: first timestamp 17 with one
				// row, then timestamp 20 with no rows.
				String[] replies = {"timestamp=17\nprotocol_3=3|" + HTTP + "|9|846\n", "timestamp=20\n"};
				for (String reply : replies) {
					try (Socket socket = server.accept()) {
						// Only the request line is kept, to compare the query strings afterwards.
						requests.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
						OutputStream out = socket.getOutputStream();
						// reply.length() equals the byte count here because the reply is plain
						// ASCII encoded as ISO-8859-1.
						out.write(("HTTP/1.1 200 OK \r\nContent-type: text/html \r\nContent-length: " + reply.length()
								+ " \r\n\r\n" + reply).getBytes("ISO-8859-1"));
					} catch (Exception e) {
						return;
					}
				}
			});
			probe.start();
			ProtocolPanel panel = panel("http://127.0.0.1:" + server.getLocalPort() + "/");
			panel.setActive(true);
			DataEvent first = events.poll(10, TimeUnit.SECONDS);
			// The first merge into an empty table reports type 4, the same value merge returns in
			// the next test.
			assertEquals(4, first.getType());
			assertEquals("ether.IP.tcp.http", panel.getValue(0, 1));
			panel.setFiltering(false);
			probe.join(10000);
			// The second request carries timestamp 17 from the first reply, so only changes since
			// then are asked for.
			assertEquals(List.of("GET /?format=applet&data=protocol"
					+ "&fields=index,protocolName,protocolId,protocolDescription,packets,octets"
					+ "&params=protocol_&fieldSeparator=|&timestamp=0 HTTP/1.1",
					"GET /?format=applet&data=protocol"
					+ "&fields=index,protocolName,protocolId,protocolDescription,packets,octets"
					+ "&params=protocol_&fieldSeparator=|&timestamp=17 HTTP/1.1"), requests);
			// The empty task flushes the AWT event queue, so any event the second reply posted
			// would already be queued.
			EventQueue.invokeAndWait(() -> {});
			assertNull(events.poll(), "a reply without rows changes nothing");
		}
	}

	@Test
	void mergesRowsByEntryIndexAndDropsThemWhenTheProbeWasReset() throws Exception {
		ProtocolPanel panel = panel("http://127.0.0.1:1/");
		assertEquals(0, panel.getMax(5), "no rows");
		// Rows added to an empty table give 4; the reply order, 7 then 3, doesn't decide row
		// order.
		assertEquals(4, panel.merge("timestamp=17\nprotocol_7=7|ether.ARP|1.2054|ARP|1|42\n"
				+ "protocol_3=3|" + HTTP + "|9|846\n"));
		// Rows come in entry-index order: index 3 (HTTP) before index 7 (ARP).
		assertArrayEquals(new String[] {"ether.IP.tcp.http", "ether.ARP"}, (String[]) panel.getRows(1, 0, 10));
		// Index 3 is updated in place and index 5 is inserted between, giving 5 and three rows.
		assertEquals(5, panel.merge("timestamp=20\nprotocol_3=3|" + HTTP + "|12|1000\nprotocol_5=5|a,b|x|y, z|6|492\n"));
		assertEquals(3, panel.getSampleCount());
		// Fields split only on "|", so the name "a,b" and description "y, z" stay whole.
		assertEquals("y, z", panel.getValue(1, 3), "commas stay in a field");
		// Octets by row: index 3 has 1000, index 5 has 492, index 7 has 42.
		assertArrayEquals(new double[] {1000, 492, 42}, panel.getValues(5, 0, 3));
		assertEquals(1000, panel.getMax(5));
		// A later timestamp with no rows changes nothing and gives -1.
		assertEquals(-1, panel.merge("timestamp=21\n"));
		// Timestamp 2 is below 21, taken as a probe reset: the old rows go and only index 0
		// remains, giving 6.
		assertEquals(6, panel.merge("timestamp=2\nprotocol_0=0|ether.ARP|1.2054|ARP|1|42\n"));
		assertEquals(1, panel.getSampleCount());
		assertEquals("0", panel.getValue(0, 0));
	}

	@Test
	void filterValuesKeepMatchingRowsAndApplyToLaterRows() throws Exception {
		ProtocolPanel panel = panel("http://127.0.0.1:1/");
		panel.merge("timestamp=1\nprotocol_1=1|a|1|A|1|10\nprotocol_2=2|b|2|B|2|20\nprotocol_3=3|a|3|A|3|30\n");
		// Row 1 holds entry index 2, name "b".
		panel.setRowSelected(1, true);
		assertEquals(2, panel.getKeyAt(1));

		// While updating is off, clear and setValue record the filter but the three rows stay
		// shown.
		panel.setUpdating(false);
		panel.clear();
		panel.setValue(1, "b");
		assertEquals(3, panel.getSampleCount(), "held while not updating");
		panel.setUpdating(true);
		// Only the "b" row passes the column-1 filter, and the selection moves with it to row 0.
		assertEquals(1, panel.getSampleCount());
		assertEquals(0, panel.getSelectedRow(), "the selected row follows its entry");

		// The column-3 filter "B" adds to "b", so of the later rows index 4 is kept and index 5,
		// with "C", is dropped.
		panel.setValue(3, "B");
		panel.merge("timestamp=2\nprotocol_4=4|b|4|B|4|40\nprotocol_5=5|b|5|C|5|50\n");
		assertArrayEquals(new String[] {"2", "4"}, (String[]) panel.getRows(0, 0, 10));
		// indexOf maps a row to its entry index and rowOf maps back; with two rows, row 2 and
		// index -1 both give -1.
		assertEquals(-1, panel.indexOf(2));
		assertEquals(-1, panel.rowOf(-1));
		assertEquals(1, panel.rowOf(panel.indexOf(1)));

		// clear removes the filters, so all five rows show and selected index 2 now sits at row 1.
		panel.clear();
		assertEquals(5, panel.getSampleCount());
		assertEquals(1, panel.getSelectedRow());
		// Row -1 isn't the selected row, so unselecting it keeps the selection.
		panel.setRowSelected(-1, false);
		assertEquals(1, panel.getSelectedRow(), "unselecting another row keeps the selection");
		EventQueue.invokeAndWait(() -> {});
		// After the queue is flushed, the refilter's view change arrives as type 7.
		assertEquals(7, events.poll().getType(), "a view change is told after the refilter");
	}

	@Test
	void chosenOptionGoesToTheCommandSourceWithTheSelectedRow() throws Exception {
		ProtocolPanel panel = panel("http://127.0.0.1:1/");
		List<CommandEvent> commands = new ArrayList<>();
		panel.setCommandSource(commands::add);
		panel.addOption("Show all", "all");
		panel.addOption("Show hosts using this protocol", "protocols per host");
		panel.merge("timestamp=1\nprotocol_1=1|a|1|A|1|10\nprotocol_2=2|b|2|B|2|20\n");
		panel.setRowSelected(1, true);
		// Dispatching the ActionEvent stands for choosing the item; the command event carries the
		// selected row 1, not its entry index 2.
		panel.options.getItem(1).dispatchEvent(new ActionEvent(panel.options.getItem(1),
				ActionEvent.ACTION_PERFORMED, "protocols per host"));
		assertEquals(1, commands.size());
		assertEquals("protocols per host", commands.get(0).getCommand());
		assertEquals(1, commands.get(0).getIndex());
		assertSame(panel, commands.get(0).getSource());
	}
}
