package com.bridalix.chart;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The AWT component every chart is drawn on, and the host of its parts: the plot settings
 * (axis), the renderer, the zoom and range panel, and the legend. It keeps the named
 * properties, the dirty flags, and runs layout and painting: the legend, the renderer's own
 * room, the graph bounds, then the renderer paints into its buffer. Mouse and resize events
 * reach processEvent without listeners.
 */
public abstract class Chart extends Canvas {

    static Color[] defaultColors = {Color.blue, Color.red, Color.green, Color.orange,
        Color.magenta, Color.cyan, Color.pink, Color.yellow, Color.gray};

    PlotData axis;
    OverlayChart renderer;
    ZoomAxisPanel zoomPanel;
    LegendView legendView;
    LegendSettings legend;
    /** Charts laid over this one, in step with renderer.overlays. */
    Vector overlayCharts;
    /** Text sizes keyed by text hash plus font hash. */
    Hashtable labelSizeCache;

    /** The buffer must be redrawn. */
    boolean dirty;
    /** The layout must be redone before the next paint. */
    boolean layoutDirty;
    /** Label sizes must be measured again. */
    boolean labelsDirty;
    String chartType;
    boolean labelsVisible;
    /** A mouse release selects the item under it; a drag clears this until the release. */
    boolean selectOnRelease;
    boolean seriesHighlight;
    /** The window is pinned to the newest data until the user zooms or scrolls. */
    boolean fitToData;
    int barGap;
    Point barOffset;
    Object dragStart;
    /** Highlight flags per category (legend entry). */
    boolean[] highlighted;
    /** The cursor the event handlers chose for the current mouse event. */
    Cursor cursorType;
    Cursor previousCursor;

    /** Floating labels, by label name. */
    String[] labelNames;
    Hashtable labelTexts, xPositions, yPositions, targetXs, targetYs, tags;
    String backgroundImage;

    private Hashtable properties;
    private Hashtable fonts;
    private Hashtable images;
    private String title;
    private boolean sampleValuesEnabled;
    private Dimension laidOutSize;

    public Chart() {
        axis = new PlotData(this);
        legend = new LegendSettings();
        legendView = new LegendView(this);
        overlayCharts = new Vector();
        labelSizeCache = new Hashtable();
        chartType = "";
        selectOnRelease = true;
        barOffset = new Point();
        labelNames = new String[0];
        labelTexts = new Hashtable();
        xPositions = new Hashtable();
        yPositions = new Hashtable();
        targetXs = new Hashtable();
        targetYs = new Hashtable();
        tags = new Hashtable();
        properties = new Hashtable();
        images = new Hashtable();
        fonts = new Hashtable();
        String[] names = {"legendFont", "floatingLabelFont", "font", "rangeLabelFont",
            "rangeAxisLabelFont", "sampleAxisLabelFont", "sampleLabelFont", "barLabelFont"};
        for (int i = 0; i < names.length; i++) {
            fonts.put(names[i], new Font("Dialog", Font.PLAIN, 11));
        }
        fonts.put("titleFont", new Font("Dialog", Font.BOLD, 13));
        sampleValuesEnabled = true;
        setBackground(Color.white);
        setForeground(Color.black);
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
            | AWTEvent.COMPONENT_EVENT_MASK);
    }

    public abstract int getSeriesCount();

    public abstract int getSampleCount();

    /** Never null: one label per legend entry. */
    public abstract String[] getCategoryLabels();

    public abstract Color getEffectiveColor(int i);

    public abstract boolean isEmptySeries(int series);

    public abstract boolean hasData(long time);

    public abstract void selectItem(int series, int index, boolean select, boolean overlays,
        boolean fireEvents);

    protected abstract String formatLabelWith(int series, int pos, int type,
        boolean series_labels, String extra);

    protected abstract double getMaxStackedValue(int axisIndex);

    protected abstract double getMinStackedValue(int axisIndex);

    protected abstract void layout(Rectangle bounds, Rectangle plot);

    public abstract Rectangle getPlotBounds(Rectangle bounds);

    protected abstract void paintContent(Graphics g, Rectangle bounds);

    public void reset() {
        axis.reset();
        if (renderer != null) {
            renderer.reset();
        }
        overlayCharts.removeAllElements();
        dirty = true;
        layoutDirty = true;
    }

    public boolean isLabelsVisible() {
        return labelsVisible;
    }

    // properties

    /**
     * Sets a named property, as an applet parameter would; null removes it. Font properties take
     * the form of Font.decode, for example "Dialog-BOLD-12".
     */
    public void setProperty(String name, String value) {
        if (value == null) {
            properties.remove(name);
        }
        else {
            properties.put(name, value);
        }
        labelSizeCache.clear();
        dirty = true;
        layoutDirty = true;
        refresh();
    }

    /** The property, or null when it is not set. */
    public String getStringProperty(String name) {
        return (String) properties.get(name);
    }

    /** The property as an int, or 0 when it is not set or not a number. */
    public int getIntProperty(String name) {
        String s = getStringProperty(name);
        if (s != null) {
            try {
                return Integer.parseInt(s.trim());
            }
            catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    /** The font property, its default for the chart's own font names, or null. */
    public Font getFontProperty(String name) {
        String s = getStringProperty(name);
        return s != null ? Font.decode(s) : (Font) fonts.get(name);
    }

    Image getNamedImage(String name) {
        Image im = (Image) images.get(name);
        if (im == null) {
            im = getToolkit().getImage(name);
            images.put(name, im);
        }
        return im;
    }

    /** Offscreen image for when createImage gives none. */
    Image createBufferImage(int width, int height) {
        return new java.awt.image.BufferedImage(Math.max(1, width), Math.max(1, height),
            java.awt.image.BufferedImage.TYPE_INT_ARGB);
    }

    public void setTitle(String title) {
        this.title = title;
        dirty = true;
        layoutDirty = true;
        refresh();
    }

    public String getTitle() {
        return title;
    }

    public boolean hasTitle() {
        return title != null && title.length() > 0;
    }

    /**
     * Shows or hides the tabs: the legend entries, one per category, that select their items
     * when clicked.
     */
    public void setTabsVisible(boolean visible) {
        legend.setEnabled(visible);
        dirty = true;
        layoutDirty = true;
        refresh();
    }

    /**
     * Sets the plot margins in pixels (-1 automatic) and lays the chart out again at once, so
     * getPlotBounds gives the plot for them.
     */
    public void setViewport(int top, int left, int bottom, int right) {
        axis.setMargins(top, left, bottom, right);
        if (renderer != null && getWidth() > 0) {
            layoutChart(getSize());
        }
        else {
            layoutDirty = true;
        }
        refresh();
    }

    /**
     * Shows or hides the range adjuster, the bar beside range axis 0 that sets its visible range.
     * It shows while the dimension is locked; unlike PlotData.setLocked this keeps the bounds.
     */
    public void setRangeAdjuster(boolean on) {
        axis.locked[0] = on;
        dirty = true;
        refresh();
    }

    // bounds

    public PlotData getPlotData() {
        return axis;
    }

    /** The visible graph rectangle. */
    public Rectangle getChartBounds() {
        return zoomPanel.getGraphBounds();
    }

    /** The graph with its axes, which the legend keeps clear of. */
    Rectangle getPlotArea() {
        return zoomPanel.getAxesBounds();
    }

    /** Fixed plot insets in pixels; -1 means automatic. */
    public Insets getMargins() {
        return axis.getMargins();
    }

    /** Plot inset on a side (0 left, 1 right, 2 top, 3 bottom) as a share of the plot. */
    double getMargin(int side) {
        return 0;
    }

    Rectangle getLabelBounds(String name) {
        Dimension d = getSize();
        Dimension s = legendView.getTextSize((String) labelTexts.get(name),
            getFontMetrics(getFontProperty("font")));
        return new Rectangle((int) (((Double) xPositions.get(name)).doubleValue() * d.width),
            (int) (((Double) yPositions.get(name)).doubleValue() * d.height), s.width + 4,
            s.height + 2);
    }

    // switches and colors

    boolean isCachingDisabled() {
        return false;
    }

    boolean isAntialiased() {
        return false;
    }

    boolean hasLegend() {
        return legend.isEnabled();
    }

    boolean isHoverEnabled() {
        return false;
    }

    boolean isSeriesOffsetOn() {
        return false;
    }

    boolean isOverlayVisible(int i) {
        return true;
    }

    boolean isZoomEnabled() {
        return true;
    }

    Color getSeriesColor(String name) {
        return getForeground();
    }

    Color getDefaultLabelColor() {
        return getForeground();
    }

    Color getAxisColor() {
        return getForeground();
    }

    /** The value with exactly the given number of decimals. */
    String formatNumber(double value, int decimals) {
        java.text.NumberFormat nf = java.text.NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        nf.setMinimumFractionDigits(Math.max(0, decimals));
        nf.setMaximumFractionDigits(Math.max(0, decimals));
        return nf.format(value);
    }

    static String getVersion() {
        return "0.2";
    }

    // refresh and layout

    /** While false, changes do not repaint; the constructors use this. */
    void setSampleValuesEnabled(boolean enabled) {
        sampleValuesEnabled = enabled;
        if (enabled) {
            refresh();
        }
    }

    public void refresh() {
        if (sampleValuesEnabled) {
            repaint();
        }
    }

    void refresh(boolean relayout) {
        if (relayout) {
            layoutDirty = true;
        }
        refresh();
    }

    void invalidateLabels() {
        ChartPart.clearCache();
        labelSizeCache.clear();
        labelsDirty = true;
    }

    /**
     * Lays the chart out for the given size: the legend takes its room, the renderer its label
     * room, the zoom panel fits the range axes and title around the graph, and the renderer
     * places its items.
     */
    void layoutChart(Dimension d) {
        Rectangle r = new Rectangle(4, 4, d.width - 8, d.height - 8);
        legendView.layout(legend, r);
        renderer.layoutPlot(r);
        zoomPanel.computeGraphBounds(axis, r);
        zoomPanel.updateZeroPixels(axis, r);
        layout(new Rectangle(0, 0, d.width, d.height), getPlotBounds(r));
        laidOutSize = d;
        layoutDirty = false;
        labelsDirty = false;
        dirty = true;
    }

    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        Dimension d = getSize();
        if (d.width <= 0 || d.height <= 0 || renderer == null) {
            return;
        }
        if (layoutDirty || labelsDirty || !d.equals(laidOutSize)) {
            layoutChart(d);
        }
        renderer.paint(g, true);
    }

    /** Runs on the buffer after the renderer has painted it; charts add nothing here. */
    void paintBuffer(Graphics g) {
    }

    /**
     * Runs after the parts have seen a mouse event: a press is remembered for double clicks,
     * and a drag keeps the release from selecting.
     */
    void handleChartEvent(AWTEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            zoomPanel.lastClickTime = System.currentTimeMillis();
        }
        else if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
            selectOnRelease = false;
        }
    }
}
