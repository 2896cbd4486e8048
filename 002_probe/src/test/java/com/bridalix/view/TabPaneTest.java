/*
 * Checks how TabPane switches, handles clicks and paints, using two panels and recording each
 * refresh event a ChangeListener gets as its type and command. Only the selected tab's panel is
 * visible. Choosing another tab sends type 1 for the old title, then type 0 for the new one.
 */
package com.bridalix.view;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class TabPaneTest {

	/**
	 * Filled in order by the listener, one entry per onRefresh call.
	 */
	final List<String> events = new ArrayList<>();

	final TabPane tabs = new TabPane();

	final Panel first = new Panel(), second = new Panel();

	TabPaneTest() {
		tabs.add("first", first);
		tabs.add("second", second);
		tabs.addChangeListener(new ChangeListener() {
			public void onDataUpdate(DataEvent event) {}

			public void onRefresh(RefreshEvent event) {
				events.add(event.getType() + " " + event.getCommand());
			}
		});
	}

	@Test
	void choosingATabDeactivatesTheOldOneAndActivatesTheNew() {
		assertTrue(first.isVisible());
		assertFalse(second.isVisible());
		tabs.selectTab("second");
		assertEquals(List.of("1 first", "0 second"), events);
		assertTrue(second.isVisible());
		assertFalse(first.isVisible());
		// Together these two calls add only one event, type 2 for "second", and no event names
		// "third".
		tabs.selectTab("second");
		tabs.selectTab("third");
		assertEquals(List.of("1 first", "0 second", "2 second"), events, "the shown tab is refreshed, no other title");
	}

	@Test
	void aClickOnATabChoosesIt() {
		// The frame is shown so that the pane gets a real size and layout; it is disposed in
		// finally.
		Frame frame = new Frame();
		frame.add(tabs);
		frame.setSize(400, 300);
		frame.setVisible(true);
		try {
			// The text width plus 16 reaches past the first tab, so x lands in the second tab. The
			// press at y 100 falls below the 22-pixel tab strip and adds no event.
			int x = tabs.getFontMetrics(tabs.getFont()).stringWidth("first") + 16 + 5;
			tabs.dispatchEvent(new MouseEvent(tabs, MouseEvent.MOUSE_PRESSED, 0, 0, x, 10, 1, false));
			tabs.dispatchEvent(new MouseEvent(tabs, MouseEvent.MOUSE_PRESSED, 0, 0, x, 100, 1, false));
			assertEquals(List.of("1 first", "0 second"), events);
			assertEquals(tabs.getHeight() - 22, second.getHeight());
		} finally {
			frame.dispose();
		}
	}

	@Test
	void aMissingTabColourKeepsTheCurrentOne() {
		tabs.setSize(300, 100);
		tabs.setTabColor(Color.green);
		// Null leaves the colour unchanged. The pixel checked lies in the second, unselected tab,
		// which is painted green.
		tabs.setTabColor(null);
		BufferedImage image = new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB);
		tabs.paint(image.getGraphics());
		int x = image.getGraphics().getFontMetrics().stringWidth("first") + 16 + 3;
		assertEquals(Color.green.getRGB(), image.getRGB(x, 5), "the tab not shown");
	}
}
