package com.bridalix.view;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * Shows one of its components at a time below a row of tabs, one tab per component, titled by the
 * name it was added with. Choosing a tab tells the change listeners that the old tab was
 * deactivated (1) and the new one activated (0), or, for the tab already shown, refreshed (2).
 */
public class TabPane extends Panel {

	private static final int TAB_HEIGHT = 22;

	private Vector titles = new Vector();

	private Vector listeners = new Vector();

	private int selected = -1;

	private Color tabColor = Color.lightGray;

	public TabPane() {
		setLayout(null);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				int index = tabAt(e.getX(), e.getY());
				if (index >= 0)
					selectTab((String) titles.elementAt(index));
			}
		});
	}

	/** Colour of the tabs not shown; null keeps the current one. */
	public void setTabColor(Color color) {
		if (color != null) {
			tabColor = color;
			repaint();
		}
	}

	public void addChangeListener(ChangeListener listener) {
		listeners.addElement(listener);
	}

	/** Keeps the name a component is added with as its tab title; the first one is shown. */
	protected void addImpl(Component component, Object constraints, int index) {
		titles.addElement(constraints == null ? "" : constraints.toString());
		super.addImpl(component, null, -1);
		if (selected < 0)
			selected = 0;
		component.setVisible(titles.size() - 1 == selected);
	}

	/** Shows the tab of this title and tells the listeners. */
	public void selectTab(String title) {
		int index = titles.indexOf(title);
		if (index < 0)
			return;
		if (index == selected) {
			fireRefresh(2, title);
			return;
		}
		int old = selected;
		selected = index;
		for (int i = 0; i < getComponentCount(); i++)
			getComponent(i).setVisible(i == selected);
		validate();
		repaint();
		fireRefresh(1, (String) titles.elementAt(old));
		fireRefresh(0, title);
	}

	private void fireRefresh(int type, String title) {
		RefreshEvent event = new RefreshEvent(this, type, title);
		for (int i = 0; i < listeners.size(); i++)
			((ChangeListener) listeners.elementAt(i)).onRefresh(event);
	}

	/** Returns the tab under a point, or -1. */
	int tabAt(int x, int y) {
		if (y < 0 || y >= TAB_HEIGHT)
			return -1;
		FontMetrics fm = getFontMetrics(getFont());
		int left = 0;
		for (int i = 0; i < titles.size(); i++) {
			left += tabWidth(fm, i);
			if (x < left)
				return i;
		}
		return -1;
	}

	private int tabWidth(FontMetrics fm, int index) {
		return fm.stringWidth((String) titles.elementAt(index)) + 16;
	}

	public void doLayout() {
		Dimension size = getSize();
		for (int i = 0; i < getComponentCount(); i++)
			getComponent(i).setBounds(0, TAB_HEIGHT, size.width, size.height - TAB_HEIGHT);
	}

	public void paint(Graphics g) {
		FontMetrics fm = g.getFontMetrics();
		int left = 0;
		for (int i = 0; i < titles.size(); i++) {
			int width = tabWidth(fm, i);
			g.setColor(i == selected ? getBackground() : tabColor);
			g.fillRect(left, 2, width, TAB_HEIGHT - 2);
			g.setColor(Color.gray);
			g.drawRect(left, 2, width, TAB_HEIGHT - 2);
			g.setColor(Color.black);
			g.drawString((String) titles.elementAt(i), left + 8, 2 + (TAB_HEIGHT - 2 + fm.getAscent()) / 2 - 1);
			left += width;
		}
		super.paint(g);
	}
}
