/*
 * Shows one statistics table of the probe that served the applet: the table, its fields, column
 * titles and types come from the applet parameters under the panel's prefix ("data", "fields",
 * "titles", "types"). Rows are requested with the applet data format, keyed by the entry index the
 * probe sends, and later requests ask only for the entries changed since the returned timestamp.
 * Filter values per column keep only the rows that equal them. A row can be selected, and the
 * options added with addOption are offered on it in a popup; the chosen one goes to the command
 * source as a CommandEvent.
 */
package com.bridalix.probe.client;

import com.bridalix.view.ChangeListener;
import com.bridalix.view.DataEvent;
import com.bridalix.view.DataSource;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

public class ProtocolPanel extends Panel implements DataSource {

	/** Separator asked of the probe between the fields of a row; vendor names hold commas. */
	static final String FIELD_SEPARATOR = "|";

	/** The probe's data handler keeps the requested table in one instance, so requests go one at a time. */
	private static final Object requestLock = new Object();

	private String title;

	private boolean bordered;

	private Applet applet;

	private Vector listeners = new Vector();

	private String prefix;

	private CommandSource commandSource;

	PopupMenu options = new PopupMenu();

	private Scrollbar scrollbar = new Scrollbar(Scrollbar.VERTICAL);

	/** Parameters: table name, field list as sent, column titles and types (1 numeric). */
	private String data;

	private String fields = "";

	private String[] titles = new String[0];

	private int[] types = new int[0];

	/** All rows received, by entry index. */
	private TreeMap rows = new TreeMap();

	/** Entry indices of the rows shown, in index order; a row number is a position in it. */
	private Vector keys = new Vector();

	private Object[] filters = new Object[0];

	private boolean[] visible = new boolean[0];

	private Color[] columnColors = new Color[0];

	private boolean active;

	private boolean updating;

	private boolean filtering;

	/** Filter values changed while not updating, applied on setUpdating(true). */
	private boolean dirty;

	private volatile boolean loading;

	private boolean received;

	/** Timestamp returned by the last reply, sent with the next request. */
	private long timestamp;

	private String updateTime;

	private Hashtable properties = new Hashtable();

	private int selectedRow = -1;

	private Object selectedKey;

	private int currentColumn = -1;

	/** First row drawn. */
	private int top;

	private int[] columnX = new int[0];

	private Image buffer;

	public ProtocolPanel(String title) {
		this.title = title;
		setFont(new Font("Dialog", Font.PLAIN, 12));
		setLayout(new BorderLayout());
		add("East", scrollbar);
		add(options);
		scrollbar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				top = e.getValue();
				repaint();
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				select(e);
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger())
					select(e);
			}
		});
	}

	public void setBordered(boolean bordered) {
		this.bordered = bordered;
	}

	public void setApplet(Applet applet) {
		this.applet = applet;
	}

	public void addChangeListener(ChangeListener listener) {
		listeners.addElement(listener);
	}

	/** Prefix of this panel's applet parameters and of the rows the probe sends for it. */
	public void setParameterPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setCommandSource(CommandSource commandSource) {
		this.commandSource = commandSource;
	}

	/** Offers an option on the rows; choosing it sends the command with the selected row. */
	public void addOption(String label, String command) {
		MenuItem item = new MenuItem(label);
		item.setActionCommand(command);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				commandSource.onCommand(new CommandEvent(e.getActionCommand(), selectedRow, ProtocolPanel.this));
			}
		});
		options.add(item);
	}

	/** Reads the table, fields, titles and types from the applet parameters. */
	public void init() {
		data = applet.getParameter(prefix + "data");
		fields = applet.getParameter(prefix + "fields");
		int count = list(fields).length;
		titles = list(applet.getParameter(prefix + "titles"));
		String[] typeList = list(applet.getParameter(prefix + "types"));
		types = new int[count];
		for (int i = 0; i < count && i < typeList.length; i++)
			types[i] = Integer.parseInt(typeList[i].trim());
		filters = new Object[count];
		visible = new boolean[count];
		for (int i = 0; i < count; i++)
			visible[i] = true;
		columnColors = new Color[count];
	}

	private static String[] list(String value) {
		if (value == null)
			return new String[0];
		StringTokenizer tokens = new StringTokenizer(value, ",");
		String[] list = new String[tokens.countTokens()];
		for (int i = 0; i < list.length; i++)
			list[i] = tokens.nextToken();
		return list;
	}

	/** An active panel requests its rows, now and whenever filter editing ends. */
	public void setActive(boolean active) {
		this.active = active;
		if (active)
			load();
	}

	public void setUpdating(boolean updating) {
		this.updating = updating;
		if (updating) {
			if (dirty)
				refilter();
			repaint();
		}
	}

	public boolean isUpdating() {
		return updating;
	}

	/** Ending filter editing (false) requests the rows changed since the last reply. */
	public void setFiltering(boolean filtering) {
		this.filtering = filtering;
		if (!filtering && active)
			load();
	}

	/** Removes all filter values. */
	public void clear() {
		filters = new Object[filters.length];
		changed();
	}

	/** Keeps only the rows whose column equals the value. */
	public void setValue(int column, Object value) {
		filters[column] = value;
		changed();
	}

	private void changed() {
		if (updating)
			refilter();
		else
			dirty = true;
	}

	private void refilter() {
		dirty = false;
		filter();
		postDataEvent(7, -1, selectedRow);
	}

	public void setColumnVisible(int column, boolean visible) {
		this.visible[column] = visible;
		repaint();
	}

	public void setColumnColor(int column, Color color) {
		columnColors[column] = color;
		repaint();
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
		repaint();
	}

	/** Time of the last reply. */
	public String getTimestamp() {
		return updateTime;
	}

	public int getColumnCount() {
		return types.length;
	}

	public int getColumnType(int column) {
		return types[column];
	}

	public String getAxisLabel(int column) {
		return column < titles.length ? titles[column] : "";
	}

	public int getSampleCount() {
		return keys.size();
	}

	public int getOffset() {
		return 0;
	}

	private String[] cells(int row) {
		return (String[]) rows.get(keys.elementAt(row));
	}

	public String getValue(int row, int column) {
		if (row < 0 || row >= keys.size() || column < 0 || column >= types.length)
			return null;
		return cells(row)[column];
	}

	public Object getRows(int column, int offset, int length) {
		String[] values = new String[Math.max(0, Math.min(length, keys.size() - offset))];
		for (int i = 0; i < values.length; i++)
			values[i] = getValue(offset + i, column);
		return values;
	}

	/** Numbers of a column for length rows from offset; text counts as 0. */
	public double[] getValues(int column, int offset, int length) {
		if (column < 0 || column >= types.length)
			return null;
		String[] cells = (String[]) getRows(column, offset, length);
		double[] values = new double[cells.length];
		for (int i = 0; i < values.length; i++) {
			try {
				values[i] = Double.parseDouble(cells[i]);
			} catch (NumberFormatException e) {}
		}
		return values;
	}

	/** Largest number of a column over the rows shown, 0 with none. */
	public double getMax(int column) {
		double[] values = getValues(column, 0, keys.size());
		double max = 0;
		for (int i = 0; values != null && i < values.length; i++)
			max = Math.max(max, values[i]);
		return max;
	}

	public int getSelectedRow() {
		return selectedRow;
	}

	public void setRowSelected(int row, boolean selected) {
		if (selected && row >= 0 && row < keys.size()) {
			selectedRow = row;
			selectedKey = keys.elementAt(row);
		} else if (!selected && row == selectedRow) {
			selectedRow = -1;
			selectedKey = null;
		}
		repaint();
	}

	/** Row of a charted position (bar), or -1. */
	public int indexOf(int position) {
		return position >= 0 && position < keys.size() ? position : -1;
	}

	/** Charted position (bar) of a row, or -1. */
	public int rowOf(int row) {
		return indexOf(row);
	}

	public Object getKeyAt(int row) {
		return row >= 0 && row < keys.size() ? keys.elementAt(row) : null;
	}

	public void selectKey(Object key) {
		selectedKey = key;
		selectedRow = keys.indexOf(key);
		repaint();
	}

	/** Column last clicked, or -1. */
	public int getCurrentColumn() {
		return currentColumn;
	}

	public void ensureVisible(int row) {
		int shown = Math.max(1, getSize().height / rowHeight() - 2);
		if (row < top)
			top = row;
		else if (row >= top + shown)
			top = row - shown + 1;
		scrollbar.setValues(top, shown, 0, Math.max(shown, keys.size()));
		repaint();
	}

	/** Requests the rows changed since the last reply, unless a request is under way. */
	private void load() {
		synchronized (this) {
			if (loading || filtering || data == null)
				return;
			loading = true;
		}
		final String query = "/?format=applet&data=" + data + "&fields=" + fields + "&params=" + prefix
				+ "&fieldSeparator=" + FIELD_SEPARATOR + "&timestamp=" + timestamp;
		new Thread() {
			public void run() {
				String text = null;
				try {
					text = request(new URL(applet.getCodeBase(), query));
				} catch (IOException e) {
					System.out.println("ProtocolPanel: " + query + ": " + e);
				}
				final String reply = text;
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						loading = false;
						if (reply == null)
							return;
						int type = merge(reply);
						if (type >= 0)
							fireDataEvent(type, -1, selectedRow);
					}
				});
			}
		}.start();
	}

	private static String request(URL url) throws IOException {
		synchronized (requestLock) {
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int count;
			while ((count = in.read(chunk)) != -1)
				bytes.write(chunk, 0, count);
			in.close();
			return bytes.toString("ISO-8859-1");
		}
	}

	/**
	 * Merges a reply of the probe into the rows and returns the data event type to fire: 4 for the
	 * first reply, 6 when the probe's timestamp went back (its tables were reset, so the rows are
	 * dropped first), 5 when rows changed, -1 when none did.
	 */
	int merge(String reply) {
		int type = received ? -1 : 4;
		StringTokenizer lines = new StringTokenizer(reply, "\n");
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken();
			int equals = line.indexOf('=');
			if (equals < 0)
				continue;
			String name = line.substring(0, equals);
			if (name.equals("timestamp")) {
				long time = Long.parseLong(line.substring(equals + 1).trim());
				if (time < timestamp) {
					rows.clear();
					type = 6;
				}
				timestamp = time;
			} else if (name.startsWith(prefix)) {
				rows.put(Integer.valueOf(name.substring(prefix.length())), split(line.substring(equals + 1)));
				if (type < 0)
					type = 5;
			}
		}
		received = true;
		updateTime = new SimpleDateFormat("HH:mm:ss").format(new Date());
		if (type >= 0)
			filter();
		return type;
	}

	/** Cells of a row, one per field. */
	private String[] split(String line) {
		String[] cells = new String[types.length];
		int start = 0;
		for (int i = 0; i < cells.length; i++) {
			int end = line.indexOf(FIELD_SEPARATOR, start);
			if (end < 0)
				end = line.length();
			cells[i] = line.substring(Math.min(start, end), end);
			start = end + FIELD_SEPARATOR.length();
		}
		return cells;
	}

	/** Shows the rows that match every filter value and finds the selected row again. */
	private void filter() {
		keys.removeAllElements();
		for (Iterator i = rows.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String[] cells = (String[]) entry.getValue();
			boolean match = true;
			for (int column = 0; column < filters.length; column++)
				if (filters[column] != null && !filters[column].equals(cells[column]))
					match = false;
			if (match)
				keys.addElement(entry.getKey());
		}
		selectedRow = keys.indexOf(selectedKey);
		top = Math.max(0, Math.min(top, keys.size() - 1));
		ensureVisible(top);
	}

	private void fireDataEvent(int type, int column, int row) {
		DataEvent event = new DataEvent(this, type, column, row);
		for (int i = 0; i < listeners.size(); i++)
			((ChangeListener) listeners.elementAt(i)).onDataUpdate(event);
	}

	private void postDataEvent(final int type, final int column, final int row) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				fireDataEvent(type, column, row);
			}
		});
	}

	/** A click on a title charts its column (event 0), on a row selects it (event 8) and may open the options. */
	private void select(MouseEvent e) {
		requestFocus();
		int line = e.getY() / rowHeight();
		int column = -1;
		for (int i = 0; i < columnX.length - 1; i++)
			if (visible[i] && e.getX() >= columnX[i] && e.getX() < columnX[i + 1])
				column = i;
		if (line == 1 && column >= 0) {
			currentColumn = column;
			fireDataEvent(0, column, selectedRow);
		} else if (line >= 2 && top + line - 2 < keys.size()) {
			int row = top + line - 2;
			currentColumn = column;
			if (row != selectedRow) {
				setRowSelected(row, true);
				fireDataEvent(8, column, row);
			}
			if (e.isPopupTrigger())
				options.show(this, e.getX(), e.getY());
		}
	}

	private int rowHeight() {
		return getFontMetrics(getFont()).getHeight() + 2;
	}

	public void update(Graphics g) {
		paint(g);
	}

	/** Draws the title line, the column titles and the rows shown, into a buffer. */
	public void paint(Graphics g) {
		Dimension size = getSize();
		int width = size.width - scrollbar.getSize().width;
		if (width <= 0 || size.height <= 0)
			return;
		if (buffer == null || buffer.getWidth(this) != width || buffer.getHeight(this) != size.height)
			buffer = createImage(width, size.height);
		Graphics b = buffer.getGraphics();
		FontMetrics fm = b.getFontMetrics(getFont());
		b.setFont(getFont());
		int height = rowHeight();
		int shown = Math.max(0, Math.min(keys.size() - top, size.height / height - 2));

		b.setColor(getBackground());
		b.fillRect(0, 0, width, size.height);
		b.setColor(Color.black);
		String timeStamp = (String) properties.get("timestamp");
		b.drawString(title + (timeStamp == null ? "" : "   (updated " + timeStamp + ")"), 4, fm.getAscent() + 1);

		// column widths follow their widest text, stretched or shrunk to the panel width
		int[] widths = new int[types.length];
		int total = 0;
		for (int c = 0; c < widths.length; c++) {
			if (!visible[c])
				continue;
			widths[c] = fm.stringWidth(getAxisLabel(c)) + 8;
			for (int r = top; r < top + shown; r++)
				widths[c] = Math.max(widths[c], fm.stringWidth(getValue(r, c)) + 8);
			total += widths[c];
		}
		columnX = new int[widths.length + 1];
		for (int c = 0; c < widths.length; c++)
			columnX[c + 1] = columnX[c] + (total == 0 ? 0 : widths[c] * width / total);

		b.setColor(new Color(0xCFCFCE));
		b.fillRect(0, height, width, height);
		for (int c = 0; c < widths.length; c++) {
			if (!visible[c])
				continue;
			int w = columnX[c + 1] - columnX[c];
			if (columnColors[c] != null) {
				b.setColor(columnColors[c]);
				b.fillRect(columnX[c], 2 * height, w, size.height - 2 * height);
			}
			drawCell(b, getAxisLabel(c), columnX[c], height, w, height, Color.black);
			for (int i = 0; i < shown; i++) {
				int y = (2 + i) * height;
				Color color = Color.black;
				if (top + i == selectedRow) {
					b.setColor(new Color(0x000080));
					b.fillRect(columnX[c], y, w, height);
					color = Color.white;
				}
				drawCell(b, getValue(top + i, c), columnX[c], y, w, height, color);
			}
		}
		if (bordered) {
			b.setColor(Color.gray);
			b.drawRect(0, 0, width - 1, size.height - 1);
		}
		b.dispose();
		g.drawImage(buffer, 0, 0, this);
	}

	private void drawCell(Graphics b, String text, int x, int y, int w, int h, Color color) {
		Graphics cell = b.create(x, y, w, h);
		cell.setColor(color);
		cell.drawString(text == null ? "" : text, 4, (h + cell.getFontMetrics().getAscent()) / 2 - 1);
		cell.dispose();
	}
}
