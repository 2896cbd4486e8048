/*
 * Runs a tabbed network-traffic viewer in which each of seven tabs pairs a ProtocolPanel table
 * with a ChartPanel bar chart, and all per-tab state lives in parallel arrays indexed by the tab
 * constants. Data events from a panel flow into onDataUpdate, which recharts one numeric column
 * through applyColumn and keeps the chart selection in step with the table row. Context-menu
 * commands arrive in onCommand, which filters a target panel by a value taken from the selected
 * row and switches tabs. Tab activation through onRefresh starts or stops a RefreshThread per tab,
 * and that thread periodically repaints the panel once it has loaded data.
 */
package com.bridalix.probe.client;

import com.bridalix.view.ChangeListener;
import com.bridalix.view.DataEvent;
import com.bridalix.view.DataSource;
import com.bridalix.view.RefreshEvent;
import com.bridalix.view.TabPane;
import com.bridalix.view.ActionSource;
import com.bridalix.plot.ChartPanel;
import com.bridalix.plot.ColorParser;
import com.bridalix.chart.LabeledValue;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Acts as the single listener for every panel, chart and the tab pane: it gets change and refresh
 * events from panels and tabs, command events from panel options, item selections from charts, and
 * resize events from chart components.
 */
public class TrafficApplet extends Applet implements ChangeListener, ActionSource, ItemListener, 
	CommandSource, ComponentListener {

	/** Called when this applet must be stopped. */
	public void stop() {
		// Stops every running refresh thread and nulls its slot, so a later onRefresh sees that no
		// thread is running for that tab.
		for (int i = 0; i < refreshThreads.length; i++) {
			if (refreshThreads[i] != null) {
				refreshThreads[i].stop();
				refreshThreads[i] = null;
			}
		}
		// Deactivates every panel as well, whether or not its tab had a thread.
		for (int i = 0; i < panels.length; i++)
			panels[i].setActive(false);
	}

	/** Invoked when a component becomes visible. */
	public void componentShown(ComponentEvent event) {}

	// event causes pane changes
	public void onCommand(CommandEvent event) {
		// Each branch follows the same order: pause updating on the target, clear it, set a filter
		// value on one column from the selected row, show that column, turn filtering off, resume
		// updating, rechart the default column, then switch tabs or repaint.
		String command = event.getCommand();
		// The row index is passed straight to source.getValue, so it must be a row of the panel
		// that raised the event.
		int index = event.getIndex(); // selected row index
		// The source is matched by identity against panels[], so only panels built in the
		// constructor take any branch.
		DataSource source = event.getSource(); // panel that launched event

		// Command strings compared below must match exactly the second argument given to addOption
		// in the constructor for this panel.
		if (source == panels[PROTOCOL_TAB]) { // Protocol panel

			// Filters protocols-per-host by the protocol in column 1 of the chosen row, putting it
			// in column 3 of the target.
			if (command.equals(panelTitles[PROTOCOLS_PER_HOST_TAB])) {

				// show the hosts using this protocol
				panels[PROTOCOLS_PER_HOST_TAB].setUpdating(false);
				// Clearing before setValue ensures the old filter does not combine with the new
				// one.
				panels[PROTOCOLS_PER_HOST_TAB].clear();

				// Updating stays off from the line above until setUpdating(true) further down, so
				// the panel applies the cleared state, the new value and the visible column
				// together.
				panels[PROTOCOLS_PER_HOST_TAB].setValue(3, source.getValue(index, 1));
				panels[PROTOCOLS_PER_HOST_TAB].setColumnVisible(3, true);

				panels[PROTOCOLS_PER_HOST_TAB].setFiltering(false);
				panels[PROTOCOLS_PER_HOST_TAB].setUpdating(true);

				// Rechart after the data change so categories, values and the range match the
				// filtered rows.
				applyColumn(PROTOCOLS_PER_HOST_TAB, defaultColumns[PROTOCOLS_PER_HOST_TAB]);
				tabs.selectTab(panelTitles[PROTOCOLS_PER_HOST_TAB]);
			} else if (command.equals(panelTitles[PROTOCOLS_PER_CONVERSATION_TAB])) {

				// show the conversations using this protocol
				panels[PROTOCOLS_PER_CONVERSATION_TAB].setUpdating(false);
				panels[PROTOCOLS_PER_CONVERSATION_TAB].clear();

				// The target panel takes the protocol in column 5, while the source row gives it
				// from column 1.
				panels[PROTOCOLS_PER_CONVERSATION_TAB].setValue(5, source.getValue(index, 1));
				panels[PROTOCOLS_PER_CONVERSATION_TAB].setColumnVisible(5, true);

				panels[PROTOCOLS_PER_CONVERSATION_TAB].setFiltering(false);
				panels[PROTOCOLS_PER_CONVERSATION_TAB].setUpdating(true);

				applyColumn(PROTOCOLS_PER_CONVERSATION_TAB, defaultColumns[PROTOCOLS_PER_CONVERSATION_TAB]);
				tabs.selectTab(panelTitles[PROTOCOLS_PER_CONVERSATION_TAB]);

			} else if (command.equalsIgnoreCase("all")) {
				// "all" is compared ignoring case; it clears this panel's filter and recharts the
				// current default column in place without switching tabs.
				panels[PROTOCOL_TAB].clear();
				applyColumn(PROTOCOL_TAB, defaultColumns[PROTOCOL_TAB]);
			}
		} else if (source == panels[HOST_TAB]) { // host panel

			// Here HOST_TAB, equal to 1, is used as a column index, so the host from column 1
			// filters column 1 of the protocols-per-host panel.
			if (command.equals(panelTitles[PROTOCOLS_PER_HOST_TAB])) {

				// show protocols for this host, selected the host column
				panels[PROTOCOLS_PER_HOST_TAB].setUpdating(false);
				panels[PROTOCOLS_PER_HOST_TAB].clear();

				panels[PROTOCOLS_PER_HOST_TAB].setValue(HOST_TAB, source.getValue(index, 1));
				panels[PROTOCOLS_PER_HOST_TAB].setColumnVisible(HOST_TAB, true);

				panels[PROTOCOLS_PER_HOST_TAB].setFiltering(false);
				panels[PROTOCOLS_PER_HOST_TAB].setUpdating(true);

				applyColumn(PROTOCOLS_PER_HOST_TAB, defaultColumns[PROTOCOLS_PER_HOST_TAB]);
				tabs.selectTab(panelTitles[PROTOCOLS_PER_HOST_TAB]);

			} else if (command.equals(panelTitles[CONVERSATION_TAB] + "source")) {

				// show conversations, selects host only
				panels[CONVERSATION_TAB].setUpdating(false);
				panels[CONVERSATION_TAB].clear();

				panels[CONVERSATION_TAB].setValue(1, source.getValue(index, 1));
				panels[CONVERSATION_TAB].setColumnVisible(1, true);

				panels[CONVERSATION_TAB].setFiltering(false);
				panels[CONVERSATION_TAB].setUpdating(true);

				applyColumn(CONVERSATION_TAB, defaultColumns[CONVERSATION_TAB]);
				tabs.selectTab(panelTitles[CONVERSATION_TAB]);
			} else if (command.equals(panelTitles[CONVERSATION_TAB] + "dest")) {

				panels[CONVERSATION_TAB].setUpdating(false);
				panels[CONVERSATION_TAB].clear();

				// Both branches read the host from column 1 of the host row and differ only in the
				// target column.
				panels[CONVERSATION_TAB].setValue(3, source.getValue(index, 1));
				panels[CONVERSATION_TAB].setColumnVisible(3, true);

				panels[CONVERSATION_TAB].setFiltering(false);
				panels[CONVERSATION_TAB].setUpdating(true);

				applyColumn(CONVERSATION_TAB, defaultColumns[CONVERSATION_TAB]);
				tabs.selectTab(panelTitles[CONVERSATION_TAB]);
			} else if (command.equalsIgnoreCase("all")) {

				// clear all filters
				panels[HOST_TAB].clear();
				applyColumn(HOST_TAB, defaultColumns[HOST_TAB]);
			}
		} else if (source == panels[CONVERSATION_TAB]) { // conversation panel

			// A conversation needs two filter values, taken from columns 1 and 3 of the selected
			// row, so both are set and shown.
			if (command.equals(panelTitles[PROTOCOLS_PER_CONVERSATION_TAB])) {

				// show protocols for this conversation, selected the correct
				// conversation column
				panels[PROTOCOLS_PER_CONVERSATION_TAB].setUpdating(false);
				panels[PROTOCOLS_PER_CONVERSATION_TAB].clear();

				panels[PROTOCOLS_PER_CONVERSATION_TAB].setValue(1, source.getValue(index, 1));
				panels[PROTOCOLS_PER_CONVERSATION_TAB].setValue(3, source.getValue(index, 3));

				panels[PROTOCOLS_PER_CONVERSATION_TAB].setColumnVisible(1, true);
				panels[PROTOCOLS_PER_CONVERSATION_TAB].setColumnVisible(3, true);

				panels[PROTOCOLS_PER_CONVERSATION_TAB].setFiltering(false);
				panels[PROTOCOLS_PER_CONVERSATION_TAB].setUpdating(true);

				applyColumn(PROTOCOLS_PER_CONVERSATION_TAB, defaultColumns[PROTOCOLS_PER_CONVERSATION_TAB]);
				tabs.selectTab(panelTitles[PROTOCOLS_PER_CONVERSATION_TAB]);

			} else if (command.equals(panelTitles[PROTOCOLS_PER_HOST_TAB] + "source")) {

				// show protocols for this host, selected the host column
				panels[PROTOCOLS_PER_HOST_TAB].setUpdating(false);
				panels[PROTOCOLS_PER_HOST_TAB].clear();

				panels[PROTOCOLS_PER_HOST_TAB].setValue(HOST_TAB, source.getValue(index, 1));
				panels[PROTOCOLS_PER_HOST_TAB].setColumnVisible(HOST_TAB, true);

				panels[PROTOCOLS_PER_HOST_TAB].setFiltering(false);
				panels[PROTOCOLS_PER_HOST_TAB].setUpdating(true);

				applyColumn(PROTOCOLS_PER_HOST_TAB, defaultColumns[PROTOCOLS_PER_HOST_TAB]);
				tabs.selectTab(panelTitles[PROTOCOLS_PER_HOST_TAB]);

			} else if (command.equals(panelTitles[PROTOCOLS_PER_HOST_TAB] + "dest")) {
				// dest host, selected the host column
				panels[PROTOCOLS_PER_HOST_TAB].setUpdating(false);
				panels[PROTOCOLS_PER_HOST_TAB].clear();

				// Reads column 3 of the conversation row, the destination side, unlike the source
				// branch above.
				panels[PROTOCOLS_PER_HOST_TAB].setValue(HOST_TAB, source.getValue(index, 3));
				panels[PROTOCOLS_PER_HOST_TAB].setColumnVisible(HOST_TAB, true);

				panels[PROTOCOLS_PER_HOST_TAB].setFiltering(false);
				panels[PROTOCOLS_PER_HOST_TAB].setUpdating(true);

				applyColumn(PROTOCOLS_PER_HOST_TAB, defaultColumns[PROTOCOLS_PER_HOST_TAB]);
				tabs.selectTab(panelTitles[PROTOCOLS_PER_HOST_TAB]);

			} else if (command.equalsIgnoreCase("all")) {

				// clear all filters
				panels[CONVERSATION_TAB].clear();
				applyColumn(CONVERSATION_TAB, defaultColumns[CONVERSATION_TAB]);
			}
		} else if (source == panels[PROTOCOLS_PER_HOST_TAB]) { // protocols/host panel

			// Commands whose target is the source panel itself refilter in place: they skip
			// setFiltering(false) and tabs.selectTab and call repaint to show the new rows.
			if (command.equals(panelTitles[PROTOCOLS_PER_HOST_TAB] + "protocols")) {

				// show protocols for this host, select protocol column
				panels[PROTOCOLS_PER_HOST_TAB].setUpdating(false);
				panels[PROTOCOLS_PER_HOST_TAB].clear();

				// Column 1 of a protocols-per-host row is copied into the same column of the same
				// panel, so the panel narrows to that one value.
				panels[PROTOCOLS_PER_HOST_TAB].setValue(1, source.getValue(index, 1));
				panels[PROTOCOLS_PER_HOST_TAB].setColumnVisible(1, true);

				panels[PROTOCOLS_PER_HOST_TAB].setUpdating(true);

				applyColumn(PROTOCOLS_PER_HOST_TAB, defaultColumns[PROTOCOLS_PER_HOST_TAB]);
				panels[PROTOCOLS_PER_HOST_TAB].repaint();
			} else if (command.equals(panelTitles[PROTOCOLS_PER_HOST_TAB] + "hosts")) {

				// show hosts for protocol, select host column
				panels[PROTOCOLS_PER_HOST_TAB].setUpdating(false);
				panels[PROTOCOLS_PER_HOST_TAB].clear();

				// Refilters on column 3 of the same panel, the other key column.
				panels[PROTOCOLS_PER_HOST_TAB].setValue(3, source.getValue(index, 3));
				panels[PROTOCOLS_PER_HOST_TAB].setColumnVisible(3, true);

				panels[PROTOCOLS_PER_HOST_TAB].setUpdating(true);

				applyColumn(PROTOCOLS_PER_HOST_TAB, defaultColumns[PROTOCOLS_PER_HOST_TAB]);
				panels[PROTOCOLS_PER_HOST_TAB].repaint();
			} else if (command.equals(panelTitles[PROTOCOLS_PER_CONVERSATION_TAB])) {

				// show conversations for protocol
				panels[PROTOCOLS_PER_CONVERSATION_TAB].setUpdating(false);
				panels[PROTOCOLS_PER_CONVERSATION_TAB].clear();

				// The protocol is taken from column 3 here, where the protocol panel gave it from
				// column 1.
				panels[PROTOCOLS_PER_CONVERSATION_TAB].setValue(5, source.getValue(index, 3));
				panels[PROTOCOLS_PER_CONVERSATION_TAB].setColumnVisible(5, true);

				panels[PROTOCOLS_PER_CONVERSATION_TAB].setFiltering(false);
				panels[PROTOCOLS_PER_CONVERSATION_TAB].setUpdating(true);

				applyColumn(PROTOCOLS_PER_CONVERSATION_TAB, defaultColumns[PROTOCOLS_PER_CONVERSATION_TAB]);
				tabs.selectTab(panelTitles[PROTOCOLS_PER_CONVERSATION_TAB]);
			} else if (command.equals(panelTitles[CONVERSATION_TAB] + "source")) {

				// show conversations, selects host only
				panels[CONVERSATION_TAB].setUpdating(false);
				panels[CONVERSATION_TAB].clear();

				// Conversation filters from this panel read column 1 of the selected row for both
				// source and destination.
				panels[CONVERSATION_TAB].setValue(1, source.getValue(index, 1));
				panels[CONVERSATION_TAB].setColumnVisible(1, true);

				panels[CONVERSATION_TAB].setFiltering(false);
				panels[CONVERSATION_TAB].setUpdating(true);

				applyColumn(CONVERSATION_TAB, defaultColumns[CONVERSATION_TAB]);
				tabs.selectTab(panelTitles[CONVERSATION_TAB]);
			} else if (command.equals(panelTitles[CONVERSATION_TAB] + "dest")) {

				panels[CONVERSATION_TAB].setUpdating(false);
				panels[CONVERSATION_TAB].clear();

				panels[CONVERSATION_TAB].setValue(3, source.getValue(index, 1));
				panels[CONVERSATION_TAB].setColumnVisible(3, true);

				panels[CONVERSATION_TAB].setFiltering(false);
				panels[CONVERSATION_TAB].setUpdating(true);

				applyColumn(CONVERSATION_TAB, defaultColumns[CONVERSATION_TAB]);
				tabs.selectTab(panelTitles[CONVERSATION_TAB]);
			} else if (command.equalsIgnoreCase("ALL")) {
				panels[PROTOCOLS_PER_HOST_TAB].clear();
				applyColumn(PROTOCOLS_PER_HOST_TAB, defaultColumns[PROTOCOLS_PER_HOST_TAB]);
			}
		} else if (source == panels[PROTOCOLS_PER_CONVERSATION_TAB]) {

			// Column 5 of a protocols-per-conversation row gives the protocol used to filter
			// column 3 of the protocols-per-host panel.
			if (command.equals(panelTitles[PROTOCOLS_PER_HOST_TAB] + "hosts")) {

				// show hosts for the protocol they use, select host column
				panels[PROTOCOLS_PER_HOST_TAB].setUpdating(false);
				panels[PROTOCOLS_PER_HOST_TAB].clear();

				panels[PROTOCOLS_PER_HOST_TAB].setValue(3, source.getValue(index, 5));
				panels[PROTOCOLS_PER_HOST_TAB].setColumnVisible(3, true);

				panels[PROTOCOLS_PER_HOST_TAB].setFiltering(false);
				panels[PROTOCOLS_PER_HOST_TAB].setUpdating(true);

				applyColumn(PROTOCOLS_PER_HOST_TAB, defaultColumns[PROTOCOLS_PER_HOST_TAB]);
				tabs.selectTab(panelTitles[PROTOCOLS_PER_HOST_TAB]);

			} else if (command.equalsIgnoreCase(panelTitles[PROTOCOLS_PER_CONVERSATION_TAB] + "conversations")) {

				// show conversations for this protocol
				panels[PROTOCOLS_PER_CONVERSATION_TAB].setUpdating(false);
				panels[PROTOCOLS_PER_CONVERSATION_TAB].clear();

				// Keeps only rows whose column 5 equals the selected row's column 5.
				panels[PROTOCOLS_PER_CONVERSATION_TAB].setValue(5, source.getValue(index, 5));

				panels[PROTOCOLS_PER_CONVERSATION_TAB].setColumnVisible(5, true);

				panels[PROTOCOLS_PER_CONVERSATION_TAB].setUpdating(true);

				applyColumn(PROTOCOLS_PER_CONVERSATION_TAB, defaultColumns[PROTOCOLS_PER_CONVERSATION_TAB]);
				panels[PROTOCOLS_PER_CONVERSATION_TAB].repaint();
			} else if (command.equalsIgnoreCase(panelTitles[PROTOCOLS_PER_CONVERSATION_TAB] + "protocols")) {

				// show protocols for this conversation
				panels[PROTOCOLS_PER_CONVERSATION_TAB].setUpdating(false);
				panels[PROTOCOLS_PER_CONVERSATION_TAB].clear();

				// Columns 1 and 3 together pin one conversation, so both filters are applied
				// before updating resumes.
				panels[PROTOCOLS_PER_CONVERSATION_TAB].setValue(1, source.getValue(index, 1));
				panels[PROTOCOLS_PER_CONVERSATION_TAB].setValue(3, source.getValue(index, 3));

				panels[PROTOCOLS_PER_CONVERSATION_TAB].setColumnVisible(1, true);
				panels[PROTOCOLS_PER_CONVERSATION_TAB].setColumnVisible(3, true);

				panels[PROTOCOLS_PER_CONVERSATION_TAB].setUpdating(true);

				applyColumn(PROTOCOLS_PER_CONVERSATION_TAB, defaultColumns[PROTOCOLS_PER_CONVERSATION_TAB]);
				panels[PROTOCOLS_PER_CONVERSATION_TAB].repaint();
			} else if (command.equals(panelTitles[PROTOCOLS_PER_HOST_TAB] + "source")) {

				panels[PROTOCOLS_PER_HOST_TAB].setUpdating(false);
				panels[PROTOCOLS_PER_HOST_TAB].clear();

				// HOST_TAB is 1, so this reads column 1 of the row and filters column 1 of the
				// target panel.
				panels[PROTOCOLS_PER_HOST_TAB].setValue(HOST_TAB, source.getValue(index, HOST_TAB));

				panels[PROTOCOLS_PER_HOST_TAB].setColumnVisible(HOST_TAB, true);

				panels[PROTOCOLS_PER_HOST_TAB].setFiltering(false);
				panels[PROTOCOLS_PER_HOST_TAB].setUpdating(true);

				applyColumn(PROTOCOLS_PER_HOST_TAB, defaultColumns[PROTOCOLS_PER_HOST_TAB]);
				tabs.selectTab(panelTitles[PROTOCOLS_PER_HOST_TAB]);

			} else if (command.equals(panelTitles[PROTOCOLS_PER_HOST_TAB] + "dest")) {

				// dest host, selected host column

				panels[PROTOCOLS_PER_HOST_TAB].setUpdating(false);
				panels[PROTOCOLS_PER_HOST_TAB].clear();

				// Destination host is read from column 3 and placed in column 1 of the target.
				panels[PROTOCOLS_PER_HOST_TAB].setValue(HOST_TAB, source.getValue(index, 3));

				panels[PROTOCOLS_PER_HOST_TAB].setColumnVisible(HOST_TAB, true);

				panels[PROTOCOLS_PER_HOST_TAB].setFiltering(false);
				panels[PROTOCOLS_PER_HOST_TAB].setUpdating(true);

				applyColumn(PROTOCOLS_PER_HOST_TAB, defaultColumns[PROTOCOLS_PER_HOST_TAB]);
				tabs.selectTab(panelTitles[PROTOCOLS_PER_HOST_TAB]);

			} else if (command.equalsIgnoreCase("ALL")) {
				panels[PROTOCOLS_PER_CONVERSATION_TAB].clear();
				applyColumn(PROTOCOLS_PER_CONVERSATION_TAB, defaultColumns[PROTOCOLS_PER_CONVERSATION_TAB]);
			}
		} else if (source == panels[NETWORK_CARD_TAB]) {

			// Filters the network card panel in place on column 10 and repaints instead of
			// switching tabs.
			if (command.equalsIgnoreCase("vendor")) {

				panels[NETWORK_CARD_TAB].setUpdating(false);
				panels[NETWORK_CARD_TAB].clear();

				panels[NETWORK_CARD_TAB].setValue(10, source.getValue(index, 10)); // vendor

				panels[NETWORK_CARD_TAB].setColumnVisible(10, true);

				panels[NETWORK_CARD_TAB].setUpdating(true);

				applyColumn(NETWORK_CARD_TAB, defaultColumns[NETWORK_CARD_TAB]);
				panels[NETWORK_CARD_TAB].repaint();

			} else if (command.equalsIgnoreCase(panelTitles[NETWORK_CARD_CONVERSATION_TAB] + "source")) {

				panels[NETWORK_CARD_CONVERSATION_TAB].setUpdating(false);
				panels[NETWORK_CARD_CONVERSATION_TAB].clear();

				panels[NETWORK_CARD_CONVERSATION_TAB].setValue(1, source.getValue(index, 1));

				panels[NETWORK_CARD_CONVERSATION_TAB].setColumnVisible(1, true);

				panels[NETWORK_CARD_CONVERSATION_TAB].setFiltering(false);
				panels[NETWORK_CARD_CONVERSATION_TAB].setUpdating(true);

				applyColumn(NETWORK_CARD_CONVERSATION_TAB, defaultColumns[NETWORK_CARD_CONVERSATION_TAB]);
				tabs.selectTab(panelTitles[NETWORK_CARD_CONVERSATION_TAB]);

			} else if (command.equalsIgnoreCase(panelTitles[NETWORK_CARD_CONVERSATION_TAB] + "dest")) {

				// This branch works on the same panel as the source branch above.
				panels[NETWORK_CARD_CONVERSATION_TAB].setUpdating(false);
				panels[NETWORK_CARD_CONVERSATION_TAB].clear();

				panels[NETWORK_CARD_CONVERSATION_TAB].setValue(3, source.getValue(index, 1));

				panels[NETWORK_CARD_CONVERSATION_TAB].setColumnVisible(3, true);

				panels[NETWORK_CARD_CONVERSATION_TAB].setFiltering(false);
				panels[NETWORK_CARD_CONVERSATION_TAB].setUpdating(true);

				applyColumn(NETWORK_CARD_CONVERSATION_TAB, defaultColumns[NETWORK_CARD_CONVERSATION_TAB]);
				tabs.selectTab(panelTitles[NETWORK_CARD_CONVERSATION_TAB]);

			} else if (command.equalsIgnoreCase("ALL")) {
				// NETWORK_CARD_TAB is the panel that raised this command.
				panels[NETWORK_CARD_TAB].clear();
				applyColumn(NETWORK_CARD_TAB, defaultColumns[NETWORK_CARD_TAB]);
			}
		} else if (source == panels[NETWORK_CARD_CONVERSATION_TAB]) {
			// The card-conversation panel registers only "Show all", so that is the only command
			// it handles.
			if (command.equalsIgnoreCase("ALL")) {
				panels[NETWORK_CARD_CONVERSATION_TAB].clear();
				applyColumn(NETWORK_CARD_CONVERSATION_TAB, defaultColumns[NETWORK_CARD_CONVERSATION_TAB]);
			}
		}
	}

	/** Invoked when a component has been resized. */
	public void componentResized(ComponentEvent event) {
		// Resize events come from chart components registered in the constructor; anything else
		// leaves index at -1 and is ignored.
		Object source = event.getSource();

		// get the chart component that has had its size changed
		int index = -1;
		for (int i = 0; i < charts.length; i++) {
			if (charts[i] == source) {
				index = i;
				break;
			}
		}

		// Recharting on resize recomputes categories and the range for the new size, using the
		// tab's stored default column.
		if (index >= 0)
			applyColumn(index, defaultColumns[index]);
	}

	/** Combines columns from a DataSource into one string per row. */
	private String[] joinColumns(DataSource dataSource, int[] columns, String separator, int length) {
		// Returns an empty array rather than null, so callers can pass the result straight to
		// setCategories.
		if (dataSource == null || columns == null || columns.length == 0)
			return new String[0];

		// Rows are read from the panel's current offset, the same window applyColumn reads values
		// from, so labels and bars line up.
		int offset = dataSource.getOffset();

		// get requested columns as String[] rows
		String[][] rows = new String[columns.length][];
		for (int i = 0; i < rows.length; i++) {
			// Each entry is cast to String[], so every requested column must come back as strings.
			rows[i] = (String[]) dataSource.getRows(columns[i], offset, length);
		}

		// The row count of the first column sets the result length; the other columns must have at
		// least as many rows.
		String[] joinedColumns = new String[rows[0].length];
		for (int i = 0; i < joinedColumns.length; i++) {
			StringBuffer value = new StringBuffer(100);

			// create a separated list
			for (int j = 0; j < rows.length; j++) {
				// Null cells are skipped entirely; the separator follows each non-null value
				// except one from the last column, so with {1, 3} and values "a" and "b" the label
				// is "a - b", and a null in column 3 gives "a - ".
				if (rows[j][i] != null) {
					value.append(rows[j][i]);
					if (j < rows.length - 1 && separator != null)
						value.append(separator);
				}
			}
			joinedColumns[i] = value.toString();
		}
		return joinedColumns;
	}

	/** Invoked when a tab panel is activated, deactivated or refreshed. */
	public void onRefresh(RefreshEvent event) {
		// Type 0 means activated, 1 deactivated and 2 refreshed, per the case comments below.
		int action = event.getType();
		String command = event.getCommand();

		// Stays -1 when the command names no tab, and then every case below does nothing.
		int index = -1; // panel to set:

		// get target panel id.

		for (int i = 0; i < panelTitles.length; i++) {
			if (command.equalsIgnoreCase(panelTitles[i])) {
				// selectedIndex is updated here for any matching title, whatever the action, and
				// onDataUpdate later reads panels[selectedIndex].
				selectedIndex = i;
				index = i;
				break;
			}
		}
        
		switch (action) {
			case 0: // panel activated

				// reuse last column.
				if (index >= 0 && index < panels.length) {
					// Passing -1 for every margin resets the viewport before recharting;
					// onDataUpdate then widens the margins to align with the table.
					charts[index].chart.setViewport(-1, -1, -1, -1);

					applyColumn(index, defaultColumns[index]);

					panels[index].setActive(true);
				}

				if (index >= 0 && index < panels.length && panels[index] != null) {
					panels[index].requestFocus();
					// A fresh thread is created on each activation and stored in the tab's slot;
					// deactivation and stop() look it up there to end it. A thread still in the
					// slot, such as the one start() gives the first tab, is stopped first.
					if (refreshThreads[index] != null)
						refreshThreads[index].stop();
					refreshThreads[index] = new RefreshThread(this, index);
					refreshThreads[index].start();
				}
				break;

			case 1: // panel deactivated
				if (index >= 0 && index < panels.length)
					panels[index].setActive(false);

				// The stopped thread's slot is nulled, so stop() skips it later.
				if (index >= 0 && index < refreshThreads.length && refreshThreads[index] != null) {
					refreshThreads[index].stop();
					
					refreshThreads[index] = null;
				}
				break;

			case 2: // panel refreshed
				if (index >= 0 && index < panels.length) {
					charts[index].chart.setViewport(-1, -1, -1, -1);

					applyColumn(index, defaultColumns[index]);

					panels[index].setActive(true);
				}

				// A running thread is replaced by a new one, so a tab with no running thread stays
				// without one after a refresh.
				if (index >= 0 && index < refreshThreads.length && refreshThreads[index] != null) {
					refreshThreads[index].stop();
					refreshThreads[index] = new RefreshThread(this, index);
					refreshThreads[index].start();
				}

				break;
		}
	}

	/** Invoked when the item selection in the current chart has changed in any way. */
	public void itemStateChanged(ItemEvent event) {
		// Only selections are handled; deselection events are ignored.
		if (event.getStateChange() == ItemEvent.SELECTED) {
			// get the chart from which the source originated
			ItemSelectable itemSelectable = event.getItemSelectable();

			ProtocolPanel panel = null;

			// find the ProtocolPanel that the chart belongs to
			for (int i = 0; i < charts.length; i++) {
				// The chart inside each ChartPanel is matched by identity to find the tab whose
				// table should follow.
				if (itemSelectable == charts[i].chart) {
					panel = panels[i];
					break;
				}
			}

			// Selections from a chart not built by this applet find no panel and do nothing.
			if (panel != null) {

				// deselect old row
				panel.setRowSelected(panel.getSelectedRow(), false);

				// select new row
				int rowIndex = panel.indexOf((((LabeledValue) event.getItem()).getIndex()) + panel.getOffset());
				// Bars start at the panel offset, so the chart item's index plus the offset is
				// mapped to a table row through panel.indexOf; a -1 result is still passed to
				// setRowSelected, but only a non-negative row is scrolled into view.
				panel.setRowSelected(rowIndex, true);

				if (rowIndex >= 0) {
					panel.ensureVisible(rowIndex);
				}
				panel.requestFocus();
			}
		}
	}

	/** Invoked when a component has been made hidden. */
	public void componentHidden(ComponentEvent event) {}

	/**
	 * Holds one tab per entry of panelTitles, added in the same order, so tab titles and array
	 * indices match.
	 */
	private TabPane tabs;

	/**
	 * Indexed by the *_TAB constants; charts, loaded, refreshThreads, panelPrefixes,
	 * defaultColumns and groupColumns all use the same index.
	 */
	ProtocolPanel[] panels; // the different panels that will be shown

	/**
	 * Set to true the first time a panel receives data of type 4, 5 or 6; RefreshThread does
	 * nothing for a tab until this is set.
	 */
	boolean[] loaded; // whether each panel has received its first data

	/**
	 * One slot per tab, null when no thread runs for that tab.
	 */
	private RefreshThread[] refreshThreads;

	/**
	 * Set by onRefresh from the activated or refreshed tab title and read in onDataUpdate.
	 */
	private int selectedIndex; // index of the top panel

	private int selectedColumn;

	private int selectedColumnRow;

	/**
	 * Charts parallel to panels; each sits below its table in a two-row grid.
	 */
	private ChartPanel[] charts;

	/**
	 * Seconds between refresh passes, read by RefreshThread on every loop; setParameter keeps it
	 * at 10 or more once it has run.
	 */
	int refreshSeconds; // refresh after n seconds

	/**
	 * Per-tab prefix given to setParameterPrefix, in the same order as panelTitles.
	 */
	private String[] panelPrefixes = {"protocol_", "nlHost_", "nlMatrix_", "alHost_", "alMatrix_", "macHost_", "macMatrix_"};

	/**
	 * Titles serve as tab labels, as keys matched in onRefresh and as the base of option command
	 * strings in onCommand.
	 */
	private String[] panelTitles = {"protocols", "hosts", "conversations", "protocols per host",
			"protocols per conversation", "network cards", "network card conversations"};

	/**
	 * The tab constants give positions in panelTitles and in every parallel array; changing the
	 * order of one breaks the others.
	 */
	private static final int PROTOCOL_TAB = 0;

	private static final int HOST_TAB = 1;

	private static final int CONVERSATION_TAB = 2;

	private static final int PROTOCOLS_PER_HOST_TAB = 3;

	private static final int PROTOCOLS_PER_CONVERSATION_TAB = 4;

	private static final int NETWORK_CARD_TAB = 5;

	private static final int NETWORK_CARD_CONVERSATION_TAB = 6;

	/** column to use by default in this set of charts */
	private int[] defaultColumns = {5, 4, 6, 5, 7, 3, 6};

	/** columns joined into the chart category labels */
	private int[][] groupColumns = {{1}, {1}, {1, 3}, {1, 3}, {1, 3, 5},
			{1}, {1, 3}};

	/** Creates the panels, charts and tabs. */
	public TrafficApplet() {
		// All parallel arrays are sized from panelTitles, so adding a tab means extending every
		// per-tab array to the same length.
		panels = new ProtocolPanel[panelTitles.length];
		loaded = new boolean[panels.length];
		refreshThreads = new RefreshThread[panels.length];
		for (int i = 0; i < loaded.length; i++)
			loaded[i] = false;
		selectedColumnRow = 2;
		selectedColumn = 0;
		charts = new ChartPanel[panels.length];
		for (int i = 0; i < panels.length; i++) {

			// create ProtocolPanels.
			panels[i] = new ProtocolPanel(panelTitles[i]);
			panels[i].setBordered(true);
			// Panels start with updating off; onCommand and onDataUpdate switch it on after their
			// changes.
			panels[i].setUpdating(false);
			panels[i].setApplet(this);
			panels[i].addChangeListener(this);
			panels[i].setParameterPrefix(panelPrefixes[i]);
			panels[i].setCommandSource(this);

			charts[i] = new ChartPanel();
			// The applet listens to every chart, for data changes, item selections and resizes, so
			// the handlers above can map events back to a tab index.
			charts[i].setListener(this);
			charts[i].setPrefix("bar_");
			// The range adjuster stays off until onDataUpdate has charted data for the first time.
			charts[i].chart.setRangeAdjuster(false);
			charts[i].chart.addItemListener(this);

			charts[i].addComponentListener(this);
		}

		// create GUI
		tabs = new TabPane();
		tabs.setBackground(Color.white);
		tabs.setTabColor(new Color(0xCFCFCE));
		tabs.addChangeListener(this);
		for (int i = 0; i < panels.length; i++) {

			// Each tab shows its table in the upper half and its chart in the lower half.
			Container p = new Panel(new GridLayout(2, 1));

			p.add(panels[i]);
			p.add(charts[i]);
			tabs.add(panelTitles[i], p);
		}

		// protocols
		panels[PROTOCOL_TAB].addOption("Show " + "hosts using this protocol", panelTitles[PROTOCOLS_PER_HOST_TAB]);
		panels[PROTOCOL_TAB].addOption("Show " + "conversations using this protocol",
				panelTitles[PROTOCOLS_PER_CONVERSATION_TAB]);
		panels[PROTOCOL_TAB].addOption("Show all", "all");

		// hosts
		panels[HOST_TAB].addOption("Show " + "protocols used by this host", panelTitles[PROTOCOLS_PER_HOST_TAB]);
		panels[HOST_TAB]
				.addOption("Show " + "source conversations for this host", panelTitles[CONVERSATION_TAB] + "source");
		panels[HOST_TAB]
				.addOption("Show " + "destination conversations for this host", panelTitles[CONVERSATION_TAB] + "dest");
		panels[HOST_TAB].addOption("Show all", "all");

		// conversations
		panels[CONVERSATION_TAB].addOption("Show " + "protocols used by this conversation",
				panelTitles[PROTOCOLS_PER_CONVERSATION_TAB]);
		panels[CONVERSATION_TAB].addOption("Show " + "protocols used by source host",
				panelTitles[PROTOCOLS_PER_HOST_TAB] + "source");
		panels[CONVERSATION_TAB].addOption("Show " + "protocols used by destination host",
				panelTitles[PROTOCOLS_PER_HOST_TAB] + "dest");
		panels[CONVERSATION_TAB].addOption("Show all", "all");

		// protocols per host
		panels[PROTOCOLS_PER_HOST_TAB].addOption("Show " + "protocols used by this host",
				panelTitles[PROTOCOLS_PER_HOST_TAB] + "protocols");
		panels[PROTOCOLS_PER_HOST_TAB].addOption("Show " + "hosts using this protocol",
				panelTitles[PROTOCOLS_PER_HOST_TAB] + "hosts");
		panels[PROTOCOLS_PER_HOST_TAB].addOption("Show " + "conversations using this protocol",
				panelTitles[PROTOCOLS_PER_CONVERSATION_TAB]);
		panels[PROTOCOLS_PER_HOST_TAB].addOption("Show " + "source conversations for this host",
				panelTitles[CONVERSATION_TAB] + "source");
		panels[PROTOCOLS_PER_HOST_TAB].addOption("Show " + "destination conversations for this host",
				panelTitles[CONVERSATION_TAB] + "dest");
		panels[PROTOCOLS_PER_HOST_TAB].addOption("Show all", "all");

		// protocols per conversation
		panels[PROTOCOLS_PER_CONVERSATION_TAB]
				.addOption("Show " + "hosts using this protocol", panelTitles[PROTOCOLS_PER_HOST_TAB] + "hosts");
		panels[PROTOCOLS_PER_CONVERSATION_TAB].addOption("Show " + "conversations using this protocol",
				panelTitles[PROTOCOLS_PER_CONVERSATION_TAB] + "conversations");
		panels[PROTOCOLS_PER_CONVERSATION_TAB]
				.addOption("Show " + "protocols used by this conversation", panelTitles[PROTOCOLS_PER_CONVERSATION_TAB]
						+ "protocols");
		panels[PROTOCOLS_PER_CONVERSATION_TAB]
				.addOption("Show " + "protocols used by source host", panelTitles[PROTOCOLS_PER_HOST_TAB] + "source");
		panels[PROTOCOLS_PER_CONVERSATION_TAB].addOption("Show " + "protocols used by destination host",
				panelTitles[PROTOCOLS_PER_HOST_TAB] + "dest");
		panels[PROTOCOLS_PER_CONVERSATION_TAB].addOption("Show all", "all");

		// per network card
		panels[NETWORK_CARD_TAB].addOption("Show " + "this vendor only", "vendor");
		panels[NETWORK_CARD_TAB].addOption("Show " + "source conversations for this card",
				panelTitles[NETWORK_CARD_CONVERSATION_TAB] + "source");
		panels[NETWORK_CARD_TAB].addOption("Show " + "destination conversations for this card",
				panelTitles[NETWORK_CARD_CONVERSATION_TAB] + "dest");
		panels[NETWORK_CARD_TAB].addOption("Show all", "all");

		panels[NETWORK_CARD_CONVERSATION_TAB].addOption("Show all", "all");

		// default layout
		setLayout(new BorderLayout());
		// The tab pane fills the whole applet area.
		add("Center", tabs);
	}

	/** Updates chart with the demanded column. */
	private void applyColumn(int index, int column) {
		// An out-of-range tab index throws, while an out-of-range column is ignored further down.
		if (index < 0 || index >= panels.length)
			throw new IllegalArgumentException("Invalid index: " + index);

		if (column < 0)
			throw new IllegalArgumentException("Invalid column " + column);

		ProtocolPanel panel = panels[index];
		ChartPanel chart = charts[index];

		// verify that the column index is valid
		if (column >= panel.getColumnCount())
			return;

		// The old range is read before any values change, so the check at the end can tell whether
		// the chart had a usable range before.
		double oldMax = chart.chart.getAxisValue(0);
		double oldMin = chart.chart.getAxisEndAt(0);

		// Captured before the default may change, so a switch to another numeric column can be
		// detected below.
		int oldColumn = defaultColumns[index];

		// remember column as default for these stats (type 1 is numeric)
		if (panel.getColumnType(column) == 1) {
			defaultColumns[index] = column;
		} else {

			// don't change default if new value is not numeric
			column = defaultColumns[index];
		}

		int length = panel.getSampleCount();
		// Values cover the same offset and sample count that joinColumns uses for labels, so bars
		// and categories stay aligned.
		double[] values = panel.getValues(column, panel.getOffset(), length);

		// On null values the chart keeps its old values, but categories and the axis label are
		// still updated.
		if (values != null) {

			// load the column values into the chart
			chart.chart.setSampleCount(length);
			chart.chart.setSeriesValues(0, values);
		}

		double panelMax = panel.getMax(column);

		// merge group columns
		String[] items = joinColumns(panel, groupColumns[index], " - ", length);
		chart.chart.setSampleLabels(items);
		chart.setProperty("rangeAxisLabel", panel.getAxisLabel(column));

		// determine the scale
		int digits = 0;
		// Counts the digits of the integer part: 347 gives 3 and 0.5 gives 0.
		int value = (int) panelMax;
		while (value > 0) {
			value /= 10;
			digits++;
		}
		// With 3 digits scaleDigits is 100; with 0 digits it is 0.1.
		double scaleDigits = Math.pow(10, digits - 1);
		double scaleMax = panelMax;

		// Rounds up to the next multiple of the leading digit's place: 347 has remainder 47 and
		// becomes 347 - 47 + 100 = 400, while 300 stays 300.
		if (scaleMax % scaleDigits != 0) { // round scaleMax up to the leading digit
			scaleMax = scaleMax - scaleMax % scaleDigits + scaleDigits;
		}

		chart.chart.setAxisValue(0, scaleMax);
		// The visible range resets to scaleMax only when the column changed or the old max did not
		// exceed the old min, as with an empty chart; otherwise a range the user set on the same
		// column is kept.
		if (oldColumn != column || (oldMax <= oldMin)) { // keep the range value when the column is unchanged
			chart.chart.setAxisTickAt(0, scaleMax);
		}
	}

	/** Starts the applet. */
	public void start() {
		// Only the first tab gets a refresh thread at start; other tabs get one when onRefresh
		// activates them.
		refreshThreads[0] = new RefreshThread(this, 0);
		refreshThreads[0].start();
		panels[0].setActive(true);
	}

	/** Applies a named parameter value. */
	public void setParameter(String name, String value) {
		// Blank names are ignored; names match ignoring case and surrounding spaces.
		if (name == null || name.trim().length() == 0)
			return;

		name = name.trim();
		if (name.equalsIgnoreCase("refreshInterval")) {
			// Defaults to 60; a parsed nonzero value is raised to at least 10, so "5" and "-5"
			// give 10 and "30" gives 30, while "0", blank, or text that parseInt rejects, such as
			// " 30" with a space, keeps 60.
			refreshSeconds = 60;
			if (value != null && value.trim().length() > 0) {
				try {
					int s = Integer.parseInt(value);
					if (s != 0) {
						this.refreshSeconds = Math.max(10, s);
					}
				} catch (NumberFormatException e) {}
			}
		} else if (name.equalsIgnoreCase("tabPanelColor")) {
			// A null value keeps the default tab color; otherwise the value is handed to
			// ColorParser.parse.
			Color color = new Color(0xCFCFCE);
			if (value != null)
				color = ColorParser.parse(value);
			tabs.setTabColor(color);
		}
	}

	/**
	 * Reads applet parameters before initializing each chart and panel, which needs the
	 * constructor to have built tabs, charts and panels.
	 */
	public void init() {

		// initialize all panels.
		setParameter("refreshInterval", getParameter("refreshInterval"));
		setParameter("tabPanelColor", getParameter("tabPanelColor"));
		for (int i = 0; i < panels.length; i++) {

			// Each chart is initialized, then titled and given visible tabs, before its panel is
			// initialized.
			charts[i].init();
			charts[i].chart.setTitle(panelTitles[i]);
			charts[i].chart.setTabsVisible(true);
			panels[i].init();

		}

		panels[PROTOCOL_TAB].requestFocus();
		// The protocol tab is made active here and again in start().
		panels[PROTOCOL_TAB].setActive(true);
	}

	/** Invoked when a component has been moved. */
	public void componentMoved(ComponentEvent event) {}

	/** Invoked only from a ProtocolPanel whenever the data content changes. */
	public void onDataUpdate(DataEvent dataEvent) {
		// The cast assumes every DataEvent source is a ProtocolPanel, as the method comment says.
		ProtocolPanel panel = (ProtocolPanel) dataEvent.getSource();

		int action = dataEvent.getType();
		int column = dataEvent.getColumn();
		int row = dataEvent.getRow();

		if (column >= 0) {
			panel.getColumnType(column);
		}

		// determine which panel issued the DataEvent
		int index = -1;

		// Events from a panel outside panels[] leave index at -1 and are ignored.
		for (int i = 0; i < panels.length; i++) {
			if (panel == panels[i]) {
				index = i;
				break;
			}
		}

		if (index >= 0) {

			ChartPanel chart = charts[index];

			// Range adjuster and panel updating stay off while the chart and table change, and
			// both are turned back on at the end.
			chart.chart.setRangeAdjuster(false);
			panel.setUpdating(false);

			// remove old color setting
			panel.setColumnColor(defaultColumns[index], null);

			switch (action) {
				case 0:
					// value update, refresh the chart and the selected row
					if (column < 0) { // no column given, use the default
						// A negative column means the event named none, so the stored default is
						// charted.
						column = defaultColumns[index];
					}
					applyColumn(index, column);

					chart.chart.selectItemAt(0, -1, false, false);

					// Event rows are absolute while chart items start at the panel offset: row 25
					// at offset 20 selects bar 5, and anything outside the item count leaves no
					// bar selected.
					int selectedRow = row - panel.getOffset();
					if (selectedRow >= 0 && selectedRow < chart.chart.getSampleCount()) {
						chart.chart.selectItemAt(0, selectedRow, true, false);
					}
					break;

				case 4:
				case 5:
				case 6:
					// on first data, select the first row
					if (!loaded[index]) {
						// On first data the row at the panel's offset is selected in the table,
						// its key is selected, and bar 0 is selected in the chart.
						int selectRow = panel.indexOf(panel.getOffset());
						if (selectRow >= 0) {
							panel.setRowSelected(selectRow, true);

							panel.selectKey(panel.getKeyAt(selectRow));
							chart.chart.selectItemAt(0, 0, true, false);
						}
						// Marked loaded even when no row could be selected, so refresh passes
						// start for this tab from now on.
						loaded[index] = true;
					}

					this.selectedColumn = panels[selectedIndex].getCurrentColumn();
					this.selectedColumnRow = panels[selectedIndex].rowOf(this.selectedColumn);

					// update the bar chart with the value of the selected cell.
					if (column >= 0) {
						applyColumn(index, column);
					}

					else if (defaultColumns[index] >= 0) {
						applyColumn(index, defaultColumns[index]);
					}

					// show the last update time
					String timeStamp = panel.getTimestamp();
					// Only a timestamp with non-blank text replaces the shown property.
					if (timeStamp != null && timeStamp.trim().length() > 0) {
						panel.setProperty("timestamp", timeStamp);
					}
					// Type 5 also moves the chart selection to the table's selected row,
					// translated by rowOf and then shifted by the offset.
					if (action == 5) {

						// select the panel's selected row in the chart
						chart.chart.selectItemAt(0, -1, false, false);

						int selectedBar = panel.rowOf(panel.getSelectedRow()) - panel.getOffset();

						if (selectedBar >= 0 && selectedBar < chart.chart.getSampleCount()) {
							chart.chart.selectItemAt(0, selectedBar, true, false);
						}
					}

					break;

				case 7:
					// Recharts the default column and keeps the chart selection on the table's
					// selected row, if that row falls within the visible bars.
					applyColumn(index, defaultColumns[index]);

					chart.chart.selectItemAt(0, -1, false, false);

					int selectedBar = panel.rowOf(panel.getSelectedRow()) - panel.getOffset();

					if (selectedBar >= 0 && selectedBar < chart.chart.getSampleCount()) {
						chart.chart.selectItemAt(0, selectedBar, true, false);
					}
					break;

				case 8:
					// Selects the bar for the event's row after recharting; the old selection is
					// cleared only when the new row is in range.
					applyColumn(index, defaultColumns[index]);
					int eventBar = row - panel.getOffset();

					if (eventBar >= 0 && eventBar < chart.chart.getSampleCount()) {
						chart.chart.selectItemAt(0, -1, false, false);
						chart.chart.selectItemAt(0, eventBar, true, false);
					}
					break;
			}

			// highlight the charted column with a darker color
			java.awt.Color col = panel.getBackground();
			// Each channel is 30 darker, never below 0: a white background (255,255,255) gives
			// (225,225,225), and (20,100,200) gives (0,70,170).
			java.awt.Color color = new java.awt.Color(Math.max(0, col.getRed() - 30), Math.max(0, col.getGreen() - 30),
					Math.max(0, col.getBlue() - 30));
			panel.setColumnColor(defaultColumns[index], color);

			panel.setUpdating(true);
			panel.repaint();

			// ensure chartpanel border width is same as table
			Insets insets = chart.chart.getMargins();
			int left = insets.left;
			int right = insets.right;

			// temporarily set margins to zero
			chart.chart.setViewport(-1, -1, -1, -1);

			// get the plot bounds
			Rectangle plot = chart.chart.getPlotBounds(null);
			int chartWidth = chart.chart.getSize().width;
			int x = plot.x;
			int w = plot.width;

			// Right gap of the plot: a chart 400 wide with the plot at x 40 and width 340 leaves
			// 20.
			int rightGap = chartWidth - w - x;

			// set panel margins to ensure it aligns with tablepanel
			chart.chart.setViewport(-1, Math.max(left, x), -1, Math.max(right, rightGap));

			// The range adjuster is switched on both as a chart property and directly on the
			// chart, and stays on after the first update.
			chart.setProperty("rangeAdjusterOn", "true");
			chart.chart.setRangeAdjuster(true);
			chart.chart.repaint();
		}
	}

	/** Periodically refreshes a panel once it has been loaded. */
	static class RefreshThread extends Thread {

		/**
		 * Index into the applet's panels and loaded arrays.
		 */
		private int panelIndex;
		final TrafficApplet applet;

		public RefreshThread(TrafficApplet applet, int panelIndex) {
			this.applet = applet;
			
			this.panelIndex = panelIndex;
		}

		public void run() {
			// A zero interval means setParameter has not run yet, and the thread ends at once.
			if( applet.refreshSeconds == 0 ) {
				return;
			}

			while (true) {
				try {
					// The interval is read each pass, so a change takes effect on the next sleep;
					// an interruption only cuts the wait short.
					Thread.sleep(applet.refreshSeconds * 1000);
				} catch (InterruptedException e) {}
				// Nothing happens until the tab has received its first data in onDataUpdate.
				if( applet.loaded[panelIndex] ) {
					final ProtocolPanel panel = applet.panels[panelIndex];
					// The panel's updating flag is saved and restored around the filtering change,
					// so a panel paused elsewhere stays paused. The pass runs on the event thread,
					// which also toggles the flag in onDataUpdate and onCommand.
					java.awt.EventQueue.invokeLater(new Runnable() {
						public void run() {
							boolean updating = panel.isUpdating();
							panel.setUpdating(false);
							panel.setFiltering(false);
							panel.setUpdating(updating);
							panel.repaint();
						}
					});
				}
			}
		}
	}
}
