/*
 * Runs the whole viewer in a Frame, hosted by JnlpStub, against one ProbeFixture probe shared by
 * every test in the class. Tests read TrafficApplet's panels array, loaded flags and each tab's
 * ChartPanel to check that tables and bar charts agree and that row options filter a tab and
 * switch to it. Others check that bar and row selection follow each other, that later traffic
 * shows up, and that each applet keeps one refresh thread until stop. open() builds a fresh applet
 * per test and close() stops it and disposes its frame.
 */
package com.bridalix.probe.client;

import static org.junit.jupiter.api.Assertions.*;

import com.bridalix.chart.BarSeries;
import com.bridalix.plot.ChartPanel;
import com.bridalix.view.TabPane;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The viewer in a test host, against a probe playing a frame file. */
class TrafficAppletTest {

	/**
	 * Titles in tab order; position i is tab component i and applet.panels[i].
	 */
	static final String[] TITLES = {"protocols", "hosts", "conversations", "protocols per host",
			"protocols per conversation", "network cards", "network card conversations"};

	static String probe;

	/**
	 * Used to judge whether the delayed SMTP frames could already have been played.
	 */
	static long started;

	JnlpStub stub;

	TrafficApplet applet;

	Frame frame;

	@BeforeAll
	static void startProbe() throws Exception {
		probe = ProbeFixture.start();
		started = System.currentTimeMillis();
	}

	/** Shows the viewer as the JNLP describes it and waits for the protocols tab's first data. */
	void open() throws Exception {
		stub = new JnlpStub(probe);
		applet = new TrafficApplet();
		applet.setStub(stub);
		frame = new Frame();
		frame.add(applet);
		frame.setSize(900, 640);
		frame.setVisible(true);
		applet.init();
		applet.start();
		// Blocks until the protocols tab has loaded its first data.
		waitFor(() -> applet.loaded[0]);
	}

	@AfterEach
	void close() {
		// Stopping ends this applet's refresh threads before the next test opens another.
		if (applet != null)
			applet.stop();
		if (frame != null)
			frame.dispose();
	}

	/**
	 * Polls up to 200 times at 100 ms, about 20 s, then flushes the event queue so updates from
	 * the last fetch are painted before the final check.
	 */
	static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		EventQueue.invokeAndWait(() -> {});
		assertTrue(condition.getAsBoolean());
	}

	TabPane tabs() {
		return (TabPane) applet.getComponent(0);
	}

	BarSeries chart(int tab) {
		// The second component of each tab container is its ChartPanel.
		return ((ChartPanel) ((Container) tabs().getComponent(tab)).getComponent(1)).chart;
	}

	/**
	 * The first row whose cell equals value, or -1.
	 */
	int rowWith(int tab, int column, String value) {
		ProtocolPanel panel = applet.panels[tab];
		for (int row = 0; row < panel.getSampleCount(); row++)
			if (value.equals(panel.getValue(row, column)))
				return row;
		return -1;
	}

	/** The chart shows one bar per row, the panel's default numeric column. */
	void assertChartsTable(int tab, int column) {
		ProtocolPanel panel = applet.panels[tab];
		assertTrue(panel.getSampleCount() > 0);
		// One bar per row, each bar's value equal to the row's number in that column.
		assertEquals(panel.getSampleCount(), chart(tab).getSampleCount());
		assertArrayEquals(panel.getValues(column, 0, panel.getSampleCount()), chart(tab).getSeriesValues(0));
	}

	@Test
	void opensOnTheProtocolsTabWithTheirOctetsAsBars() throws Exception {
		open();
		assertTrue(applet.panels[0].isShowing());
		// Expected octets: HTTP is 9 TCP frames of IP length 20+20+40=80, so 720; DNS is 6 UDP
		// frames of 68, so 408; SSH 6×80=480; the single ARP frame counts its 42 bytes.
		String[][] played = {{"ether.IP.tcp.http", "720"}, {"ether.IP.udp.domain", "408"},
				{"ether.IP.tcp.ssh", "480"}, {"ether.ARP", "42"}};
		for (String[] protocol : played)
			assertEquals(protocol[1], applet.panels[0].getValue(rowWith(0, 1, protocol[0]), 5));
		// Checked on the event thread, so the table and chart aren't read mid-update.
		EventQueue.invokeAndWait(() -> assertChartsTable(0, 5));
	}

	@Test
	void eachTabShowsItsTableAndChartWhenChosen() throws Exception {
		open();
		// The charted column per tab in TITLES order; entry 0 is unused because the loop starts at
		// tab 1.
		int[] columns = {5, 4, 6, 5, 7, 3, 6};
		for (int tab = 1; tab < TITLES.length; tab++) {
			String title = TITLES[tab];
			// Selecting on the event thread, as a click would.
			EventQueue.invokeAndWait(() -> tabs().selectTab(title));
			int shown = tab;
			waitFor(() -> applet.loaded[shown]);
			assertTrue(applet.panels[tab].isShowing());
			// Only the chosen tab is showing; the one before it is hidden.
			assertFalse(applet.panels[tab - 1].isShowing());
			EventQueue.invokeAndWait(() -> assertChartsTable(shown, columns[shown]));
		}
	}

	/** Chooses a row option: the row with the value in column 1, then the option with the label. */
	void choose(int tab, String value, String label) throws Exception {
		ProtocolPanel panel = applet.panels[tab];
		EventQueue.invokeAndWait(() -> {
			// The row is selected first because the chosen option's command carries the selected
			// row.
			panel.setRowSelected(rowWith(tab, 1, value), true);
			for (int i = 0; i < panel.options.getItemCount(); i++) {
				MenuItem item = panel.options.getItem(i);
				if (item.getLabel().equals(label))
					item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
			}
		});
	}

	@Test
	void hostOptionShowsTheProtocolsOfThatHostAndShowAllClearsTheFilter() throws Exception {
		open();
		EventQueue.invokeAndWait(() -> tabs().selectTab("hosts"));
		waitFor(() -> applet.loaded[1]);
		choose(1, "10.0.0.2", "Show protocols used by this host");
		// This option switches to the protocols-per-host tab, index 3.
		waitFor(() -> applet.loaded[3]);
		ProtocolPanel perHost = applet.panels[3];
		assertTrue(perHost.isShowing());
		// The filter leaves just the chosen host's two rows, one per protocol it used.
		assertEquals(List.of("10.0.0.2", "10.0.0.2"), Arrays.asList((String[]) perHost.getRows(1, 0, 10)));
		EventQueue.invokeAndWait(() -> assertChartsTable(3, 5));

		choose(3, "10.0.0.2", "Show all");
		// Show all clears the filter in place, bringing back the other hosts' rows.
		assertTrue(perHost.getSampleCount() >= 6);
		EventQueue.invokeAndWait(() -> assertChartsTable(3, 5));
	}

	@Test
	void everyRowOptionFiltersAndShowsTheTabItNames() throws Exception {
		open();
		// tab, row (value in column 1), option, tab shown, then pairs of filtered column and the row's column
		Object[][] options = {
				{0, "ether.IP.tcp.http", "Show hosts using this protocol", 3, 3, 1},
				{0, "ether.IP.tcp.http", "Show conversations using this protocol", 4, 5, 1},
				{1, "10.0.0.1", "Show source conversations for this host", 2, 1, 1},
				{1, "10.0.0.1", "Show destination conversations for this host", 2, 3, 1},
				{2, "10.0.0.1", "Show protocols used by this conversation", 4, 1, 1, 3, 3},
				{2, "10.0.0.1", "Show protocols used by source host", 3, 1, 1},
				{2, "10.0.0.1", "Show protocols used by destination host", 3, 1, 3},
				{3, "10.0.0.1", "Show protocols used by this host", 3, 1, 1},
				{3, "10.0.0.1", "Show hosts using this protocol", 3, 3, 3},
				{3, "10.0.0.1", "Show conversations using this protocol", 4, 5, 3},
				{3, "10.0.0.1", "Show source conversations for this host", 2, 1, 1},
				{3, "10.0.0.1", "Show destination conversations for this host", 2, 3, 1},
				{4, "10.0.0.1", "Show hosts using this protocol", 3, 3, 5},
				{4, "10.0.0.1", "Show conversations using this protocol", 4, 5, 5},
				{4, "10.0.0.1", "Show protocols used by this conversation", 4, 1, 1, 3, 3},
				{4, "10.0.0.1", "Show protocols used by source host", 3, 1, 1},
				{4, "10.0.0.1", "Show protocols used by destination host", 3, 1, 3},
				{5, "00:00:0c:01:02:03", "Show this vendor only", 5, 10, 10},
				{5, "00:00:0c:01:02:03", "Show source conversations for this card", 6, 1, 1},
				{5, "00:00:0c:01:02:03", "Show destination conversations for this card", 6, 3, 1}};
		// For each option: clear every filter, open the source tab, note the row's values in the
		// listed columns, choose the option, then require every row of the target tab to hold
		// those values in the paired columns.
		for (Object[] option : options) {
			int tab = (Integer) option[0], target = (Integer) option[3];
			for (int i = 0; i < applet.panels.length; i++)
				applet.panels[i].clear();
			EventQueue.invokeAndWait(() -> tabs().selectTab(TITLES[tab]));
			waitFor(() -> applet.loaded[tab]);
			ProtocolPanel source = applet.panels[tab];
			int row = rowWith(tab, 1, (String) option[1]);
			List<String> expected = new ArrayList<>();
			// Positions 5, 7 and so on name source-row columns; 4, 6 and so on name the target
			// columns they must match.
			for (int i = 5; i < option.length; i += 2)
				expected.add(source.getValue(row, (Integer) option[i]));
			choose(tab, (String) option[1], (String) option[2]);
			waitFor(() -> applet.loaded[target]);
			ProtocolPanel shown = applet.panels[target];
			assertTrue(shown.isShowing(), option[2] + " shows " + TITLES[target]);
			assertTrue(shown.getSampleCount() > 0, option[2] + " keeps rows");
			for (int r = 0; r < shown.getSampleCount(); r++)
				for (int i = 4, k = 0; i < option.length; i += 2, k++)
					assertEquals(expected.get(k), shown.getValue(r, (Integer) option[i]), (String) option[2]);
		}
		// "Show all" on each tab clears that tab's filter in place
		for (int tab = 0; tab < applet.panels.length; tab++) {
			ProtocolPanel panel = applet.panels[tab];
			// A filter value no row holds empties the table.
			panel.setValue(0, "none");
			assertEquals(0, panel.getSampleCount());
			// No row holds "", so the row selected is -1; Show all still has to clear the filter.
			choose(tab, "", "Show all");
			assertTrue(panel.getSampleCount() > 0, "show all on tab " + tab);
		}
	}

	@Test
	void clickingABarSelectsItsRowAndSelectingARowSelectsItsBar() throws Exception {
		open();
		BarSeries chart = chart(0);
		ProtocolPanel panel = applet.panels[0];
		// Bounds of series 0, bar 2; the press lands just above the bar's bottom so it stays
		// inside the bar.
		Rectangle bar = chart.getBarBounds(0, 2);
		int x = bar.x + bar.width / 2, y = bar.y + bar.height - 2;
		EventQueue.invokeAndWait(() -> {
			// A press then a release at the same point, as a click sends.
			chart.dispatchEvent(new MouseEvent(chart, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
			chart.dispatchEvent(new MouseEvent(chart, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
		});
		assertEquals(2, panel.getSelectedRow());

		// The click height is three steps of font height plus 2, then 3 pixels more; it lands on
		// table row 1, as the next assertion checks.
		int rowY = (2 + 1) * (panel.getFontMetrics(panel.getFont()).getHeight() + 2) + 3;
		EventQueue.invokeAndWait(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0,
				MouseEvent.BUTTON1_DOWN_MASK, 20, rowY, 1, false, MouseEvent.BUTTON1)));
		assertEquals(1, panel.getSelectedRow());
		EventQueue.invokeAndWait(() -> {
			// The table selection moves the chart's selected bar from 2 to 1.
			assertTrue(chart.isSelected(0, 1));
			assertFalse(chart.isSelected(0, 2));
		});
	}

	@Test
	void newTrafficShowsAfterTheRefreshInterval() throws Exception {
		open();
		// The SMTP frames come LATER_MS into playback, so their absence is only checked when less
		// time has passed since the probe started.
		if (System.currentTimeMillis() - started < ProbeFixture.LATER_MS)
			assertEquals(-1, rowWith(0, 1, "ether.IP.tcp.smtp"), "sent later");
		// Up to 300 polls at 100 ms, about 30 s, for a refresh to bring the SMTP row.
		for (int i = 0; i < 300 && rowWith(0, 1, "ether.IP.tcp.smtp") < 0; i++)
			Thread.sleep(100);
		EventQueue.invokeAndWait(() -> {});
		int smtp = rowWith(0, 1, "ether.IP.tcp.smtp");
		assertTrue(smtp >= 0);
		// Column 4 counts packets: the seven SMTP frames.
		assertEquals("7", applet.panels[0].getValue(smtp, 4));
		EventQueue.invokeAndWait(() -> assertChartsTable(0, 5));
	}

	/**
	 * Counts live RefreshThreads bound to this applet.
	 */
	long refreshThreads() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof TrafficApplet.RefreshThread && ((TrafficApplet.RefreshThread) t).applet == applet)
				.count();
	}

	@Test
	void refreshingTheShownTabKeepsOneRefreshThreadWhichStopStops() throws Exception {
		open();
		// Choosing the shown tab twice fires refresh events, which must not add threads.
		EventQueue.invokeAndWait(() -> tabs().selectTab("protocols"));
		EventQueue.invokeAndWait(() -> tabs().selectTab("protocols"));
		waitFor(() -> refreshThreads() == 1);
		applet.stop();
		waitFor(() -> refreshThreads() == 0);
	}

	@Test
	void activatingTheFirstTabAfterARestartKeepsOneRefreshThread() throws Exception {
		open();
		EventQueue.invokeAndWait(() -> tabs().selectTab("hosts"));
		// After stop and start, activating the first tab again must still leave one thread.
		applet.stop();
		applet.start();
		EventQueue.invokeAndWait(() -> tabs().selectTab("protocols"));
		waitFor(() -> refreshThreads() == 1);
		applet.stop();
		waitFor(() -> refreshThreads() == 0);
	}

	@Test
	void aBadOrMissingTabColourLeavesTheDefault() throws Exception {
		for (String colour : new String[] {"nonsense", null, "#00FF00"}) {
			stub = new JnlpStub(probe);
			// A null value is stored as null, so getParameter gives null for this key.
			stub.params.put("tabPanelColor", colour);
			applet = new TrafficApplet();
			applet.setStub(stub);
			// Only init is called, with no frame or start; the tabs exist afterwards.
			applet.init();
			tabs().setSize(300, 100);
			BufferedImage image = new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB);
			tabs().paint(image.getGraphics());
			// x is 3 pixels into the second tab (first title width plus 16), y 5 is inside the tab
			// row; the second tab isn't selected, so it is painted in the tab colour.
			int x = image.getGraphics().getFontMetrics().stringWidth("protocols") + 16 + 3;
			// A bad or missing colour gives 0xCFCFCE, and a valid one replaces it.
			assertEquals(colour == null || colour.startsWith("n") ? 0xCFCFCE : 0x00FF00, image.getRGB(x, 5) & 0xFFFFFF, colour);
		}
	}
}
