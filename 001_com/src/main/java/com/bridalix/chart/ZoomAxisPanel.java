/*
 * Lays out and paints the range axes, range-bar thumbs and sample-axis scroll bar around a chart's
 * plot area, and turns mouse input into changes to zoom fractions, series bounds and plot margins.
 * computeGraphBounds measures title, labels and axes through layoutRangeAxes and measureRangeAxis,
 * filling graphBounds and axisRects. paintGraph then draws from those rectangles and records
 * thumbRects, scrollBounds, thumbStart and thumbEnd, which the mouse handlers hit-test afterwards,
 * so layout must run before painting and painting before event handling. zoomLow and zoomHigh hold
 * the fractions cut off each end of the sample axis and are shared by getZoomedBounds, the scroll
 * bar, rubber-band zoom and the run loop.
 */
package com.bridalix.chart;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

/**
 * Runnable backs the auto-repeat of a held scroll-bar arrow: handleScrollMouse starts a thread on
 * this object, and run() keeps stepping zoomLow and zoomHigh from that thread while the event
 * thread reads and changes the same fields.
 */
public class ZoomAxisPanel extends ChartPart implements Runnable {
    public static final int MODE_NONE = 0;
    public static final int MODE_ZOOM = 1;
    public static final int MODE_PAN = 2;
    public static final int MODE_SELECT = 3;
    
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    
    /**
     * Plot-area rectangle from computeGraphBounds. It is the caller's rectangle object itself, so
     * later changes the caller makes to that rectangle show up here too.
     */
    Rectangle graphBounds;
    Rectangle axesBounds;
    /**
     * Reused rectangle rewritten by getZoomedBounds: graphBounds stretched along the sample axis
     * so that the whole data range fits, with the visible window lining up with graphBounds. Mouse
     * handlers read it to turn pixels into zoom fractions.
     */
    Rectangle zoomedBounds;
    /**
     * One rectangle per series, indexed by series number. Along the range direction each spans the
     * plot; across it, it holds that series' tick labels, axis label and range bar.
     */
    Rectangle[] axisRects;
    /**
     * Hit rectangle of each series' range-bar thumb, written by paintRangeBar and tested by
     * handleScrollMouse. Starts with two entries; resizeArrays brings it to the series count.
     */
    Rectangle[] thumbRects;
    /**
     * Track of the sample-axis scroll bar as last painted by paintScrollBar; handleScrollMouse
     * tests presses against it, including the 8 px arrow buttons at both ends.
     */
    Rectangle scrollBounds;
    /**
     * Pixel coordinate of value 0 for each series, filled by updateZeroPixels and used by
     * paintTick to place series 0's zero tick on a horizontal axis.
     */
    int[] zeroPixels;
    
    /**
     * Fractions of the sample axis hidden before and after the visible window; the visible
     * fraction is 1 - zoomLow - zoomHigh. With 0.2 and 0.3 the middle half is shown, starting one
     * fifth of the way in.
     */
    double zoomLow;
    double zoomHigh;
    
    /**
     * Usable scroll track length in pixels (scroll bar length minus 26), set while painting and
     * used as the divisor that turns thumb pixel moves into zoom fractions.
     */
    int trackLength;
    /**
     * Pixel coordinates of the scroll thumb's two ends along the sample axis, taken from the last
     * paint; the edge grab zones and drag clamps are measured from them.
     */
    int thumbStart;
    int thumbEnd;
    
    /**
     * Index of the range-bar thumb hit by the last press, or -1 when none; drag code maps it
     * through getLinkedAxis.
     */
    int dragIndex;
    /**
     * Coordinate along the range direction at the last range-thumb drag step, so each step moves
     * the bounds by the distance since the previous event.
     */
    int dragPos;
    
    /**
     * True while a scroll-bar arrow button is held; the button is then drawn pressed and its glyph
     * moves by one pixel.
     */
    boolean leftHandleDrag;
    boolean rightHandleDrag;
    /**
     * Hover flags recomputed on every scroll-bar event; run() keeps stepping the zoom as long as
     * one of them stays true.
     */
    boolean overLeftHandle;
    boolean overRightHandle;
    /**
     * Which part of a range thumb the press grabbed: the upper-bound edge, the lower-bound edge or
     * the body for a shift of both bounds.
     */
    boolean dragLowEnd;
    boolean dragHighEnd;
    boolean dragRange;
    /**
     * Press grabbed the start or end edge of the scroll thumb, so drags move zoomLow or zoomHigh
     * alone.
     */
    boolean overThumb;
    boolean overThumbEnd;
    
    /**
     * Press landed in the scroll thumb body; dragOrigin holds the previous sample-axis coordinate
     * so each drag pans by the distance moved since then.
     */
    boolean middleDrag;
    int dragOrigin;
    
    /**
     * Time of the previous click; presses within 350 ms of it are treated as double clicks by the
     * handlers.
     */
    protected long lastClickTime;
    /**
     * Set on a press that hits the zoom-out button while a zoom or range change is active.
     */
    boolean resetArmed;
    /**
     * Keeps the zoom-out button drawn pressed and blocks rubber-band drags until the mouse is
     * released.
     */
    private boolean arrowPressed;
    /**
     * Plot edge under the mouse for margin dragging: 0 left, 1 right, 2 top, 3 bottom, -1 none.
     * Set on mouse move and read on the following press and drags.
     */
    private int insetHit;
    
    /**
     * Rubber-band rectangle while dragging in the plot; null when none is active or when it is
     * narrower or shorter than 3 px.
     */
    private Rectangle selection;
    /**
     * Position of the last press; both start at -1, and drags are ignored until a press has set
     * them.
     */
    private int pressX;
    private int pressY;
    
    /**
     * Thread currently running run(). The loop continues only while this still holds that thread,
     * so assigning null on release ends it.
     */
    volatile Thread animator;
    
    /**
     * Cached from the chart in computeGraphBounds: whether the 3D offset is drawn, the plot
     * alignment (1 puts range axes left and right, 0 puts them below and above) and the offset
     * vector.
     */
    private boolean hasOffset;    
    private int orientation;
    private Point offset;
    
    /**
     * Multipliers tried at each power of ten when picking a tick increment, giving steps such as
     * 1, 2, 2.5, 5, 10, 20.
     */
    static final double[] NICE_STEPS = { 1.0, 2.0, 2.5, 5.0 };
    
    static final float LABEL_SCALE_UP = 1.25f;
    static final float LABEL_SCALE_DOWN = 0.75f;
    
    /**
     * Alignment code handed to drawText for the sample-axis and range-axis labels.
     */
    private static final int ALIGN_START = 0;
    private static final int ALIGN_END = 1;
    
    /**
     * Owning canvas: source of properties, formatting, overlay charts, selection and repaint
     * requests.
     */
    ChartCanvas chart;

    /**
     * Leaves every array and rectangle null, so layout, painting and event handling need an
     * instance built by the other constructor.
     */
    public ZoomAxisPanel() {}
    
    /**
     * Starts with one axis rectangle and two thumb rectangles; layoutRangeAxes grows both arrays
     * to the series count through resizeArrays.
     */
    public ZoomAxisPanel(ChartCanvas chart) {
        super(chart);
        this.chart = chart;
        zeroPixels = new int[1];
        zoomedBounds = new Rectangle();
        graphBounds = new Rectangle();
        axesBounds = new Rectangle();
        insetHit = -1;
        axisRects = new Rectangle[1];
        axisRects[0] = new Rectangle();
        thumbRects = new Rectangle[2];
        thumbRects[0] = new Rectangle();
        thumbRects[1] = new Rectangle();
        scrollBounds = new Rectangle();
        dragIndex = -1;
        pressX = pressY = -1;
    }
    
    /**
     * Sizes each visible series' axis rectangle, then stacks the rectangles inward from the edges
     * of bounds. Thickness is tick-label size plus 2 plus the axis-label size, plus 6 when the
     * series' range bar sits on the same side, plus 15 (vertical axes) or 10 (horizontal axes)
     * spacing for every axis after the first on that side. Both passes run from the highest series
     * index down, so the highest index lands at the outer edge and series 0 nearest the plot.
     */
    void layoutRangeAxes(PlotData plot, Rectangle bounds) {
        int seriesCount = plot.size();
        // Passing the current length as old size keeps existing rectangles and adds fresh ones for
        // new series; a smaller series count drops the trailing entries.
        resizeArrays(axisRects.length, seriesCount);
        boolean first0 = true;   // True if left-hand side rect needs no margin padding.
        boolean first1 = true;   // True if right-hand side rect needs no margin padding.
        boolean first2 = true;   // True if top rect needs no margin padding.
        boolean first3 = true;   // True if bottom rect needs no margin padding.
        String label;
        int angle;
        Dimension size;
        int labelWidth;
        int labelHeight;
        int orientation = plot.alignment;
        // Hidden series are skipped here and keep whatever size their rectangle already had, but
        // the placement pass below still positions them.
        for(int i=seriesCount-1; i>=0; i--) {
            int side = plot.getLabelPosition(i);
            int rangeBarSide = plot.labelPositionAt(i);
            boolean hasRangeBar = plot.isLocked(i);
            if(!plot.isVisible(i)) { continue; }
            // Width (vertical axes) or height (horizontal axes) of the min/max value labels and
            // series-name labels for this series.
            int tickLabelSize = measureRangeAxis(plot, i, true, true);
            label = null;
            angle = 0;
            labelWidth = 0;
            labelHeight = 0;
            // Series 0 reads the unsuffixed properties; series i reads the key with suffix i + 1,
            // so series 1 reads "rangeAxisLabel_2" and "rangeAxisLabelAngle_2".
            if(i == 0) {
                label = getStringProperty("rangeAxisLabel");
                angle = getIntParameter("rangeAxisLabelAngle");
            }
            else if(i > 0) {
                label = getStringProperty("rangeAxisLabel_" + (i + 1));
                angle = getIntParameter("rangeAxisLabelAngle_" + (i + 1));
            }
            // Rotation only applies to vertical axes; horizontal axes measure the label unrotated.
            angle = (orientation == 1 ? angle : 0);
            if(label != null) {
                size = getRotatedSize(getTextSize(label, getFontMetrics(getNamedFont("rangeAxisLabelFont"))), angle);
                // 5 px gap between the axis label and the tick labels.
                labelWidth = size.width + 5;
                labelHeight = size.height;
            }
            // Side 0 is the left side for vertical axes and the bottom for horizontal ones; any
            // other value is handled as the opposite side.
            if(side == 0) {
                if(orientation == 1) {
                    axisRects[i].y = bounds.y;
                    axisRects[i].height = bounds.height;
                    axisRects[i].width = tickLabelSize + 2 + labelWidth;
                    // Extra room is added for the range bar when this series has one and
                    // its group side matches.
                    if(hasRangeBar && rangeBarSide == side) {
                        axisRects[i].width += 6;
                    }
                    axisRects[i].width += (first0 ? 0 : 15);
                    first0 = false;
                }
                else {
                    axisRects[i].x = bounds.x;
                    axisRects[i].width = bounds.width;
                    axisRects[i].height = tickLabelSize + 2 + labelHeight;
                    if(hasRangeBar && rangeBarSide == side) {
                        axisRects[i].y -= 6;
                        axisRects[i].height += 6;
                    }
                    axisRects[i].height += (first3 ? 0 : 10);
                    first3 = false;
                }
            }
            else {
                if(orientation == 1) {
                    axisRects[i].y = bounds.y;
                    axisRects[i].height = bounds.height;
                    // On this side a zero tick-label size also drops the 2 px gap, so an axis with
                    // only a label gets exactly the label width.
                    axisRects[i].width = (tickLabelSize > 0 ? tickLabelSize + 2 : 0) + labelWidth;
                    if(hasRangeBar && rangeBarSide == side) {
                        axisRects[i].width += 6;
                    }
                    axisRects[i].width += (first1 ? 0 : 15);
                    first1 = false; 
                }
                else {
                    axisRects[i].x = bounds.x;
                    axisRects[i].width = bounds.width;
                    axisRects[i].height = tickLabelSize + 2 + labelHeight;
                    if(hasRangeBar && rangeBarSide == side) {
                        axisRects[i].height += 6;
                    }
                    axisRects[i].height += (first2 ? 0 : 10);
                    first2 = false;
                }
            }
            
            // Fit the rectangle to the margins of other non-pie charts that use this range axis.
            if(chart instanceof ChartCanvas) {
                for(int j=0; j<chart.getSeriesCount(); j++) {
                    if(chart.getSeriesAxis(j) == i) {
                        break;
                    }
                    for(int s=0; s<chart.overlayCharts.size(); s++) {
                        if(!(chart.overlayCharts.elementAt(s) instanceof ChartCanvas)) {
                            continue;
                        }
                        ChartCanvas overlay = (ChartCanvas)this.chart.overlayCharts.elementAt(s);
                        if(overlay != null) {
                            if(!overlay.chartType.equals("pie")) {
                                for(int k=0; k<overlay.getSeriesCount(); k++) {
                                    if(overlay.getSeriesAxis(k) == i) {
                                        double offset1;
                                        double offset2;
                                        if(plot.getAlignment() == 1) {
                                            offset1 = bounds.height * overlay.getMargin(2);
                                            offset2 = bounds.height * overlay.getMargin(3);
                                            axisRects[i].y = bounds.y + (int)offset1;
                                            axisRects[i].height = bounds.height - (int)offset1 - (int)offset2;
                                        }
                                        else {
                                            offset1 = bounds.width * overlay.getMargin(0);
                                            offset2 = bounds.width * overlay.getMargin(1);
                                            axisRects[i].x = bounds.x + (int)offset1;
                                            axisRects[i].width = bounds.width - (int)offset1 - (int)offset2;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Placement cursors: for vertical axes pt1 moves right from the left edge and pt2 moves
        // left from the right edge; for horizontal axes pt1 moves up from the bottom and pt2 down
        // from the top. Each placed rectangle advances its cursor by its own thickness.
        int pt1 = bounds.x;
        int pt2 = bounds.x + bounds.width;
        if(orientation == 0) {
            pt1 = bounds.y + bounds.height;
            pt2 = bounds.y;
        }
        
        for(int i=axisRects.length-1; i>=0; i--) {
            if(axisRects[i] == null) { continue; }
            int side = plot.getLabelPosition(i);
            if(orientation == 1) {
                if(side == 0) {
                    axisRects[i].x = pt1;
                    pt1 += axisRects[i].width;
                }
                else {
                    axisRects[i].x = pt2 - axisRects[i].width;
                    pt2 -= axisRects[i].width;
                }
            }
            else {
                if(side == 0) {
                    axisRects[i].y = pt1 - axisRects[i].height;
                    pt1 -= axisRects[i].height;
                }
                else {
                    axisRects[i].y = pt2;
                    pt2 += axisRects[i].height;
                }
            }
        }
    }
    
    /**
     * Returns the thickness across the axis needed for its labels: the widest string for vertical
     * axes, font height multiples for horizontal ones. withLabels counts the min/max value labels
     * (when the grid is visible), withTickLabels the series-name labels from chart.getAxisLabel. i
     * == -1 measures names of all series and returns only that. Example vertical: max "1000" 28
     * px, min "0" 7 px, longest name 40 px gives 40; horizontal with 14 px font gives 14 + 14 =
     * 28.
     */
    int measureRangeAxis(PlotData plot, int i, boolean withLabels, boolean withTickLabels) {
        FontMetrics fm = getFontMetrics(getNamedFont("rangeLabelFont"));
        String prefix;
        String postfix;
        if(i == 0) {
            prefix = getStringProperty("rangeLabelPrefix");
            postfix = getStringProperty("rangeLabelPostfix");
        }
        else {
            prefix = getStringProperty("rangeLabelPrefix_" + (i + 1));
            postfix = getStringProperty("rangeLabelPostfix_" + (i + 1));
        }
        
        int result = 0;
        int orientation = plot.alignment;
        // Range min/max labels.
        if(i >= 0 && i < plot.size() && withLabels && plot.isGridVisible(i)) {
            String maxLabel = chart.formatValue(i, plot.getMaxValue(i));
            String minLabel = chart.formatValue(i, plot.getMinValue(i));
            if(prefix != null) { 
                maxLabel = prefix +  maxLabel; minLabel = prefix + minLabel;
            }
            if(postfix != null) { 
                maxLabel += postfix; minLabel += postfix;
            }
            if(orientation == 1) {
                result = Math.max(fm.stringWidth(maxLabel), fm.stringWidth(minLabel));
            }
            else {
                result = fm.getHeight();
            }
        }
        
        // Series name labels.
        if(i < plot.size() && withTickLabels) {
            int sideToDraw = plot.getDirection();
            // Names count for every series other than 0; for series 0 only when its label position
            // matches the plot direction or the direction is -1.
            if(i != 0 || plot.getLabelPosition(0) == sideToDraw || sideToDraw == -1) {
                String key;
                String tickLabel;
                int seriesIndex;
                
                int maxLabelWidth = 0;
                Enumeration enum_ = plot.seriesNames.keys();
                while(enum_.hasMoreElements()) {
                    key = (String)enum_.nextElement();
                    seriesIndex = ((Integer)plot.seriesIndices.get(key)).intValue();
                    // With i == -1 every key counts; otherwise only names whose series index
                    // equals i.
                    if(i != -1 && i != seriesIndex) { continue; }
                    tickLabel = chart.getAxisLabel(key);
                    if(tickLabel != null && tickLabel.length() > 0) {
                        if(orientation == 1) {
                            maxLabelWidth = Math.max(maxLabelWidth, fm.stringWidth(tickLabel));
                        }
                        else {
                            // Horizontal axes need one text row however many names there are, so
                            // this is set to the font height rather than maximised.
                            maxLabelWidth = fm.getHeight();
                        }
                    }
                }
                if(i == -1) {
                    result = maxLabelWidth;
                }
                else {
                    if(orientation == 1) {
                        result = Math.max(maxLabelWidth, result);
                    }
                    else {
                        // Horizontal axes stack the name row under the value-label row, so the
                        // heights add instead of taking the larger.
                        result += maxLabelWidth;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Maps value 0 to a pixel for each series with a non-zero span. Vertical (alignment 1): y =
     * top + height * max / (max - min); height 200, max 50, min -50 gives top + 100. Horizontal: x
     * = right edge - width * max / (max - min). The array only grows, and entries whose span is
     * zero keep their old value.
     */
    void updateZeroPixels(PlotData plot, Rectangle graphBounds) {
        int seriesCount = plot.size();
        if(seriesCount > zeroPixels.length) {
            int[] grownPixels = new int[seriesCount];
            System.arraycopy(zeroPixels, 0, grownPixels, 0, Math.min(zeroPixels.length, seriesCount));
            zeroPixels = grownPixels;
        }
        for(int i=0; i<zeroPixels.length; i++) {
            double valueMax = plot.maxValues[i];
            double valueMin = plot.minValues[i];
            if(valueMax - valueMin != 0) {
                if(plot.alignment == 1) {
                    int pos = (int)Math.round(graphBounds.height * (valueMax / (valueMax - valueMin)));
                    zeroPixels[i] = graphBounds.y + pos;
                }
                else {
                    int pos = (int)Math.round(graphBounds.width * (valueMax / (valueMax - valueMin)));
                    zeroPixels[i] = graphBounds.x + graphBounds.width - pos;
                }
            }
        }
    }
    
    /** Returns the graph bounds enlarged to the full range covered by the zoom settings. */
    protected Rectangle getZoomedBounds(PlotData plot) {
        // graphBounds must have been set by computeGraphBounds first.
        if(graphBounds == null) { throw new IllegalArgumentException("graphBounds is NULL"); }
        zoomedBounds.setBounds(graphBounds);
        // Visible fraction of the sample axis. Example: width 400, zoomLow 0.2, zoomHigh 0.3 gives
        // 0.5, so the stretched width is 800 and x moves left by round(0.2 * 800) = 160, lining
        // the visible part up with the plot.
        double clippedWidth = 1 - zoomLow - zoomHigh;
        if(plot.alignment == 1) {
            zoomedBounds.width = (int)Math.round(graphBounds.width / clippedWidth);
            zoomedBounds.x -= (int)Math.round(zoomLow * zoomedBounds.width);
        }
        else {
            zoomedBounds.height = (int)Math.round(graphBounds.height / clippedWidth);
            zoomedBounds.y -= (int)Math.round(zoomLow * zoomedBounds.height);
        }
        return zoomedBounds;
    }
    
    protected Rectangle getGraphBounds() {
        return graphBounds;
    }
    
    /** Computes the area where the graph itself will be drawn and
        stores the result in the given rectangle and in graphBounds. */
    void computeGraphBounds(PlotData plot, Rectangle r) {
        // On entry r holds the area available to the chart; its distances from each chart edge
        // seed the four margins (chart 500 wide, r.x 10 and width 480 give left 10 and right 10).
        // Title, scroll bar, sample-axis label, end labels and range axes then enlarge those
        // margins unless plot insets fix them, and the result is written back into r.
        int seriesCount = plot.size();
        // Cached for painting and event handling; computeGraphBounds must run before those so the
        // cached values match the current layout.
        offset = chart.barOffset;
        hasOffset = chart.renderer.offsetEnabled;
        orientation = plot.alignment;
        Dimension size = chart.getSize();
        int dataLeft = r.x;
        int dataRight = size.width - r.width - r.x;
        int dataTop = r.y;
        int dataBottom = size.height - r.height - r.y;

        // Title.
        if(chart.hasTitle()) {
            dataTop += getTextSize(chart.getTitle(), getFontMetrics(getNamedFont("titleFont"))).height;
        }
        
        // Stacked axes.
        if(plot.isInverted()) {
            if(orientation == 1) {
                dataBottom += 10;
            }
            else {
                dataLeft += 10;
            }
        }
        
        // Sample-axis label.
        String label1 = getStringProperty("sampleAxisLabel");
        if(label1 != null) {
            int angle = getIntParameter("sampleAxisLabelAngle");
            angle = (orientation == 0 ? angle : 0);
            Dimension size1 = getRotatedSize(getTextSize(label1, getFontMetrics(getNamedFont("sampleAxisLabelFont"))), angle);
            if(orientation == 1) {
                dataBottom += size1.height + 3;
            }
            else {
                dataLeft += size1.width + 5;
            }
        }

        // Range axis labels.
        if(orientation == 0) {
            int maxUpperLabelWidth = 0;
            int maxLowerLabelWidth = 0;
            for(int i=0; i<seriesCount; i++) {
                if(!plot.isVisible(i) || !plot.isGridVisible(i)) { continue; }
                FontMetrics fm = getFontMetrics(getNamedFont("rangeLabelFont"));
                String prefix;
                String postfix;
                if(i == 0) {
                    prefix = getStringProperty("rangeLabelPrefix");
                    postfix = getStringProperty("rangeLabelPostfix");
                }
                else {
                    prefix = getStringProperty("rangeLabelPrefix_" + (i + 1));
                    postfix = getStringProperty("rangeLabelPostfix_" + (i + 1));
                }
                double value = plot.getMaxValue(i);
                double base = plot.getMinValue(i);
                String upperLabel = chart.formatValue(i, value);
                String lowerLabel = chart.formatValue(i, base);
                // For a descending series the larger number still goes to the upper (right-hand)
                // label.
                if(value < base) {
                    upperLabel = chart.formatValue(i, base);
                    lowerLabel = chart.formatValue(i, value);
                }
                if(prefix != null) { 
                    upperLabel = prefix +  upperLabel; lowerLabel = prefix + lowerLabel;
                }
                if(postfix != null) { 
                    upperLabel += postfix; lowerLabel += postfix;
                }
                maxUpperLabelWidth = Math.max(fm.stringWidth(upperLabel), maxUpperLabelWidth);
                maxLowerLabelWidth = Math.max(fm.stringWidth(lowerLabel), maxLowerLabelWidth);
            }
            dataLeft = Math.max(maxLowerLabelWidth / 2 + 5, dataLeft);
            dataRight = Math.max(maxUpperLabelWidth / 2 + 5, dataRight);
        }
        
        // Lay out the range axes in a temporary rectangle inside the insets
        // and sum up the room they need on each side.
        Insets insets = plot.getMargins();
        boolean oneVisible = false;
        for(int i=0; i<seriesCount; i++) {
            boolean isVisible = plot.isVisible(i);
            // Ends true when at least one series is visible.
            oneVisible = !isVisible && oneVisible == false ? false : true;
        }
        int leftAxisWidth = 0;
        int rightAxisWidth = 0;
        // Range axes are laid out in a scratch rectangle bounded by the margins found so far (or
        // the fixed insets), then their thicknesses are summed per side.
        if(oneVisible || plot.seriesNames.size() > 0) {
            Rectangle axesRect = new Rectangle();
            int top = (insets.top == -1 ? dataTop : insets.top);
            int left = (insets.left == -1 ? dataLeft : insets.left);
            int bottom = (insets.bottom == -1 ? dataBottom : insets.bottom);
            int right = (insets.right == -1 ? dataRight : insets.right);
            axesRect.x = left;
            axesRect.width = size.width - left - right - 1;
            axesRect.y = top;
            axesRect.height = size.height - top - bottom - 1;
            layoutRangeAxes(plot, axesRect);
            int index0 = -1;
            int index1 = -1;
            // index0 and index1 record whether any axis rectangle sits on side 0 or side 1.
            for(int i=axisRects.length-1; i>=0; i--) {
                int side = plot.getLabelPosition(i);
                if(side == 0) {
                    index0 = i;
                    leftAxisWidth += (orientation == 1 ? axisRects[i].width : axisRects[i].height);
                }
                else if(side == 1) {
                    index1 = i;
                    rightAxisWidth += (orientation == 1 ? axisRects[i].width : axisRects[i].height);
                }
            }
            // When the plot direction points at a side with no axis, that side still needs room
            // for the series-name labels of all series.
            if(plot.getDirection() == 0 && index0 == -1) {
                leftAxisWidth += measureRangeAxis(plot, -1, false, true);
            }
            else if(plot.getDirection() == 1 && index1 == -1) {
                rightAxisWidth += measureRangeAxis(plot, -1, false, true);
            }
            // A single locked series puts its range bar on the side opposite its axis when the
            // scale mode points there, which costs 6 px on that side.
            if(seriesCount == 1 && plot.isVisible(0) && plot.isLocked(0)) {
                if(plot.getLabelPosition(0) == 0 && plot.getScaleMode() == 1) {
                    rightAxisWidth += 6;
                }
                else if(plot.getLabelPosition(0) == 1 && plot.getScaleMode() == 0) {
                    leftAxisWidth += 6;
                }
            }
        }
        
        // Apply offsets to the normal data bounds variables.
        if(orientation == 1) {
            if(insets.left != -1) {
                for(int i=axisRects.length-1; i>=0; i--) {
                    axisRects[i].x -= (plot.getLabelPosition(i) == 0 ? leftAxisWidth : 0);
                }
            }
            if(insets.right != -1) {
                for(int i=axisRects.length-1; i>=0; i--) {
                    axisRects[i].x += (plot.getLabelPosition(i) == 1 ? rightAxisWidth : 0);
                }
            }
        }
        else {
            // Horizontal axes: side 1 sits above the plot and moves up, side 0 sits below and
            // moves down.
            if(insets.top != -1) {
                for(int i=axisRects.length-1; i>=0; i--) {
                    axisRects[i].y -= (plot.getLabelPosition(i) == 1 ? rightAxisWidth : 0);
                }
            }
            if(insets.bottom != -1) {
                for(int i=axisRects.length-1; i>=0; i--) {
                    axisRects[i].y += (plot.getLabelPosition(i) == 0 ? leftAxisWidth : 0);
                }
            }
        }

        // Automatic edges grow by the axis thickness on their side; fixed edges take the inset
        // value as the full margin. For horizontal axes the side 0 total (leftAxisWidth) lands at
        // the bottom and the side 1 total at the top.
        if(insets != null) {
            if(orientation == 1) {
                dataLeft = (insets.left == -1 ? dataLeft + leftAxisWidth : insets.left);
                dataRight = (insets.right == -1 ? dataRight + rightAxisWidth : insets.right);
                dataTop = (insets.top == -1 ? dataTop : insets.top);
                dataBottom = (insets.bottom == -1 ? dataBottom : insets.bottom);
            }
            else {
                dataLeft = (insets.left == -1 ? dataLeft : insets.left);
                dataRight = (insets.right == -1 ? dataRight : insets.right);
                dataTop = (insets.top == -1 ? dataTop + rightAxisWidth : insets.top);
                dataBottom = (insets.bottom == -1 ? dataBottom + leftAxisWidth : insets.bottom);
            }
        }
        
        // Assign final results to graph bounds.
        r.x = dataLeft;
        // The extra -1 keeps the right and bottom border inside the chart, because drawRect covers
        // width + 1 and height + 1 pixels.
        r.width = size.width - dataLeft - dataRight - 1;
        r.y = dataTop;
        r.height = size.height - dataTop - dataBottom - 1;
        graphBounds = r;
    }
    
    /** Returns the graph bounds extended by the range axes and the sample-axis label. */
    protected Rectangle getAxesBounds() {
        // Recomputes the per-side axis totals the same way computeGraphBounds does, from the
        // current axisRects, and widens a fresh copy of graphBounds by them. Example vertical:
        // graph x 100 width 300 with 60 px left and 40 px right gives x 40 width 400. Scroll-bar
        // and sample-label room are then added below (vertical) or to the width (horizontal).
        PlotData plot = chart.getPlotData();
        int leftAxisWidth = 0;
        int rightAxisWidth = 0;
        int index0 = -1;
        int index1 = -1;
        for(int i=axisRects.length-1; i>=0; i--) {
            int side = plot.getLabelPosition(i);
            if(side == 0) {
                index0 = i;
                leftAxisWidth += (orientation == 1 ? axisRects[i].width : axisRects[i].height);
            }
            else if(side == 1) {
                index1 = i;
                rightAxisWidth += (orientation == 1 ? axisRects[i].width : axisRects[i].height);
            }
        }
        if(plot.getDirection() == 0 && index0 == -1) {
            leftAxisWidth += measureRangeAxis(plot, -1, false, true);
        }
        else if(plot.getDirection() == 1 && index1 == -1) {
            rightAxisWidth += measureRangeAxis(plot, -1, false, true);
        }
        if(plot.size() == 1 && plot.isVisible(0) && plot.isLocked(0)) {
            if(plot.getLabelPosition(0) == 0 && plot.getScaleMode() == 1) {
                rightAxisWidth += 6;
            }
            else if(plot.getLabelPosition(0) == 1 && plot.getScaleMode() == 0) {
                leftAxisWidth += 6;
            }
        }
        axesBounds = new Rectangle(graphBounds);
        if(orientation == 1) {
            axesBounds.x -= leftAxisWidth;
            axesBounds.width += (leftAxisWidth + rightAxisWidth);
        }
        else {
            axesBounds.y -= rightAxisWidth;
            axesBounds.height += (leftAxisWidth + rightAxisWidth);
        }
        
        // Stacked axes.
        if(plot.isInverted()) {
            if(orientation == 1) {
                axesBounds.height += 10;
            }
            else {
                axesBounds.width += 10;
            }
        }
        
        // Sample-axis label.
        String label1 = getStringProperty("sampleAxisLabel");
        if(label1 != null) {
            int angle = getIntParameter("sampleAxisLabelAngle");
            angle = (orientation == 0 ? angle : 0);
            Dimension size = getRotatedSize(getTextSize(label1, getFontMetrics(getNamedFont("sampleAxisLabelFont"))), angle);
            if(orientation == 1) {
                axesBounds.height += size.height + 3;
            }
            else {
                axesBounds.width += size.width + 5;
            }
        }
        return axesBounds;
    }
    
    /**
     * Paints in layering order: background and 3D faces, background image, range axes and grid,
     * plot border, series-name labels, sample-axis label, range bars, then the scroll bar, so
     * later items stay on top of the grid.
     */
    void paintGraph(Graphics g, PlotData plot, Rectangle r) {
        if(g == null || r == null) { return; }
        // The offset used for drawing comes from the renderer here, while computeGraphBounds read
        // chart.barOffset.
        offset = chart.renderer.offset;
        
        // Paint backdrop.
        Polygon top = new Polygon();
        Polygon front = new Polygon();
        // With the 3D offset, "top" is the face along the plot's left edge and "front" the face
        // along its bottom edge, each shifted by the offset and closed by repeating its first
        // point.
        if(hasOffset) {
            top.addPoint(r.x, r.y);
            top.addPoint(r.x - offset.x, r.y - offset.y);
            top.addPoint(top.xpoints[1], top.ypoints[1] + r.height);
            top.addPoint(r.x, r.y + r.height);
            top.addPoint(r.x, r.y);
            
            front.addPoint(r.x, r.y + r.height);
            front.addPoint(top.xpoints[2], top.ypoints[2]);
            front.addPoint(front.xpoints[1] + r.width, front.ypoints[1]);
            front.addPoint(r.x + r.width, r.y + r.height);
            front.addPoint(front.xpoints[0], front.ypoints[0]);
        }
        
        Color bgColor = chart.getChartBackground();
        g.setColor(bgColor);
        g.fillRect(r.x, r.y, r.width, r.height);
        if(hasOffset) {
            // Shading: the left face is darkened for horizontal range axes, the bottom face for
            // vertical ones.
            g.setColor(orientation == 1 ? bgColor : bgColor.darker());
            g.fillPolygon(top);
            g.setColor(orientation == 0 ? bgColor : bgColor.darker());
            g.fillPolygon(front);
        }
        
        // Paint background image, if any.
        Dimension imageSize = getImageSize(chart.backgroundImage);
        // The image is drawn only when its size is known to be positive, scaled into the plot,
        // with the chart as image observer.
        if(chart.backgroundImage != null && imageSize.height > 0 && imageSize.width > 0) {
            Image bgImage = chart.getNamedImage(chart.backgroundImage);
            if(bgImage != null) {
                g.drawImage(bgImage, r.x, r.y, r.width, r.height, chart);
            }
        }
        
        // Draw tick lines first so that borders and series names will
        // be drawn on top.
        for(int i=plot.size()-1; i>=0; i--) {
            paintRangeAxis(g, plot, r, i);
        }
        g.setColor(chart.getAxisColor());
        
        // Draw the border rects.
        if(hasOffset) {
            g.drawPolygon(top);
            g.drawPolygon(front);
        }
        g.drawRect(r.x, r.y, r.width, r.height);
        
        // Draw series names on the tick lines.
        g.setFont(getNamedFont("rangeLabelFont"));
        String seriesName;
        Enumeration enum_ = plot.seriesNames.keys();
        // Each named series value is drawn as a full-width tick with clipToBounds set, which moves
        // the label to the plot edge for series 0 and lets it skip the overlap test against the
        // end labels.
        while(enum_.hasMoreElements()) {
            seriesName = (String)enum_.nextElement();
            int seriesIndex = ((Integer)plot.seriesIndices.get(seriesName)).intValue();
            String seriesLabel = plot.formatSeriesLabel(seriesName);
            Double seriesValue = (Double)plot.seriesValues.get(seriesName);
            Color seriesColor = (Color)plot.seriesColors.get(seriesName);
            if(seriesValue != null && seriesIndex < axisRects.length) {
                paintTick(g, plot, r, seriesValue.doubleValue(), seriesColor, seriesLabel, seriesColor, true, true, seriesIndex, 0);
            }
        }
        
        // Draw the sample-axis label.
        g.setColor(chart.getAxisColor());
        if(getStringProperty("sampleAxisLabel") != null) {
            int maxBarLabelWidth = 0;
            int maxBarLabelHeight = 0;
            String chartType = chart.chartType;
            Dimension barLabelSize = new Dimension();
            // Sample labels are drawn under the axis when value labels use one of two styles or a
            // bar chart has stacked labels; their largest rotated size then pushes the sample-axis
            // label further out.
            boolean showBarLabels = (chart.labelsEnabled & (chart.barLabelStyle == ChartCanvas.STYLE_2 || chart.barLabelStyle == ChartCanvas.VALUE_STYLE_4)) | (chartType.equals("bar") && chart.stackedLabels);
            int barLabelAngle = 0;
            if(showBarLabels) {
                Font font = chart.getFont();
                if(chartType.equals("bar")) {
                    font = getNamedFont("barLabelFont");
                    // Bar charts use the bar label angle when explicit sample labels exist,
                    // otherwise the sample label angle.
                    barLabelAngle = chart.sampleLabels != null ? getIntParameter("barLabelAngle") : getIntParameter("sampleLabelAngle");
                }
                else if(chartType.equals("line")) {
                    font = getNamedFont("sampleLabelFont");
                    barLabelAngle = getIntParameter("sampleLabelAngle");
                }
                
                String[] labels = chart.sampleLabels != null ? chart.sampleLabels : chart.getSampleLabels();
                FontMetrics fm = getFontMetrics(font);
                for(int i=0; i<labels.length; i++) {
                    barLabelSize = getRotatedSize(getTextSize(labels[i], fm), barLabelAngle);
                    maxBarLabelWidth = Math.max(maxBarLabelWidth, barLabelSize.width);
                    maxBarLabelHeight = Math.max(maxBarLabelHeight, barLabelSize.height);
                }
                // Rotated labels need 3 px more clearance.
                if(barLabelAngle % 180 != 0) { maxBarLabelHeight += 3; }
            }
            
            String label = getStringProperty("sampleAxisLabel");
            Font font = getNamedFont("sampleAxisLabelFont");
            FontMetrics fm = getFontMetrics(font);
            g.setFont(font);
            
            // Paint the text.
            int pos1 = 0;
            int pos2 = 0;
            int angle = getIntParameter("sampleAxisLabelAngle");
            angle = (orientation == 0 ? angle : 0);
            Dimension size1 = getTextSize(label, fm);
            Dimension size2 = getRotatedSize(size1, angle);
            // Vertical range axes: label centred under the plot, 7 px below it; unrotated text is
            // moved down by its ascent so it hangs below the line, then past the sample labels and
            // the 10 px scroll bar.
            if(orientation == 1) {
                pos1 = r.x + (r.width / 2) - (size2.width / 2);
                pos2 = r.y + r.height + 7;
                if(angle % 180 == 0) { pos2 += fm.getMaxAscent() - 2; }
                if(hasOffset) {
                    pos1 -= offset.x;
                    pos2 -= offset.y;
                }
                pos2 += (maxBarLabelHeight + 1);
                if(plot.isInverted()) { pos2 += 10; }
            }
            else {
                // Horizontal range axes: label to the left of the plot, vertically centred, and
                // further left past the sample labels and scroll bar.
                pos1 = r.x - size2.width - 5;
                pos2 = r.y + (r.height / 2) - (size2.height / 2);
                if(angle % 180 == 0) { pos2 += fm.getAscent(); }
                if(showBarLabels) { pos1 -= maxBarLabelWidth + 5; }
                if(hasOffset) {
                    pos2 -= offset.y;
                    pos1 -= offset.x;
                }
                if(plot.isInverted()) { pos1 -= 10; }
            }
            drawText(g, label, pos1, pos2, size1, ALIGN_START, angle, false);
        }
        
        // Draw the range bars.
        for(int i=0; i<plot.size(); i++) {
            paintRangeBar(g, plot, r, i);
        }
        
        // Scroll bar for stacked axes.
        if(plot.isInverted()) {
            paintScrollBar(g, r);
        }
    }
    
    /**
     * Draws one series' axis line, grid ticks, end labels, zero line, reference and extra lines
     * and axis label. Negative series numbers are treated as 0; hidden series and series without
     * an axis rectangle draw nothing.
     */
    private void paintRangeAxis(Graphics g, PlotData plot, Rectangle r, int series) {
        series = Math.max(0, series);
        boolean isVisible = plot.isVisible(series);
        if(!isVisible) { return; }
        if(series >= axisRects.length || axisRects[series] == null) { return; }
        int decimals = plot.computeDecimals(series);
        int side = plot.getLabelPosition(series);
        double value = plot.getMaxValue(series);
        double base = plot.getMinValue(series);
        double high = plot.getUpperBound(series);
        double low = plot.getLowerBound(series);
        double step = plot.getScaleValue(series);
        boolean shown = plot.isGridVisible(series);
        boolean gridded = plot.isLogarithmic();
        boolean hasRangeBar = plot.isLocked(series);
        double[] referenceValues = plot.ticks;
        double[] extraValues = plot.getGridLines();
        Color referenceColor = plot.color;
        Color baseColor = plot.lineColor;
        Color[] sectionColors = plot.getGridColors();
        String prefix;
        String postfix;
        if(series == 0) {
            prefix = getStringProperty("rangeLabelPrefix");
            postfix = getStringProperty("rangeLabelPostfix");
        }
        else {
            prefix = getStringProperty("rangeLabelPrefix_" + (series + 1));
            postfix = getStringProperty("rangeLabelPostfix_" + (series + 1));
        }
        Font font = getNamedFont("rangeLabelFont");
        FontMetrics fm = getFontMetrics(font);
        g.setFont(font);
        Color lineColor = plot.getColorAt(series);
        g.setColor(lineColor);
        
        Rectangle aRect = axisRects[series];
        
        // Primary axis line.
        if(orientation == 1) {
            // The axis line is drawn only when the rectangle does not touch the plot, whose border
            // drawRect already provides.
            if(side == 0 && aRect.x + aRect.width != r.x) {
                int x1 = aRect.x + aRect.width - (hasOffset ? offset.x : 0);
                int y1 = aRect.y - (hasOffset ? offset.y : 0);
                g.drawLine(x1, y1, x1, y1 + aRect.height);
            }
            else if(side == 1 && aRect.x != r.x + r.width) {
                g.drawLine(aRect.x, aRect.y, aRect.x, aRect.y + aRect.height);
            }
        }
        else {
            if(side == 0 && aRect.y != r.y + r.height - (hasOffset ? offset.y : 0)) {
                int x1 = aRect.x - (hasOffset ? offset.x : 0);
                int y1 = aRect.y - (hasOffset ? offset.y : 0);
                g.drawLine(x1, y1, x1 + r.width, y1);
            }
            else if(side == 1 && aRect.y + aRect.height != r.y) {
                int x = aRect.x;
                int y = aRect.y + aRect.height;
                g.drawLine(x, y, x + aRect.width, y);
            }
        }
        
        // Calculate optimal number of range ticks based on axis size.
        long fittingLabels = 0;
        // How many labels fit along the axis: rows of text for vertical axes (200 px at 14 px font
        // height gives 14), label widths plus 4 px for horizontal ones.
        if(orientation == 1) {
            fittingLabels = (int)Math.round((double)aRect.height / fm.getHeight());
        }
        else {
            String label1 = chart.formatValue(series, value);
            String label2 = chart.formatValue(series, base);
            if(prefix != null && prefix.length() > 0) {
                label1 = prefix + label1; label2 = prefix + label2;
            }
            if(postfix != null && postfix.length() > 0) {
                label1 += postfix; label2 += postfix;
            }
            int maxLabelWidth = Math.max(fm.stringWidth(label1), fm.stringWidth(label2)) + 4;
            fittingLabels = (int)Math.round((double)aRect.width / maxLabelWidth);
        }
        double increment;
        // Tick count is the smallest of maxTicks, the fitting count and span * 10^decimals + 1,
        // but at least 1. Example: span 0..100, decimals 0, maxTicks 10, 14 fitting gives 10 ticks
        // and autoStep 100 / 9 ≈ 11.11.
        long ticks = Math.max(1L, Math.min(Math.min(plot.maxTicks, fittingLabels), Math.round(Math.abs(high - low) * Math.pow(10, decimals)) + 1L));
        double autoStep = Math.abs((high - low) / (ticks - 1));
        double magnitude = 0;

        // Pick the tick increment from the nice step values, starting from
        // the series step if one is set.
        if(series < plot.size() && step > 0) {
            increment = step;
            magnitude = 1;
            while(increment < autoStep) {
                for(int i=0; i<NICE_STEPS.length; i++) {
                    if(NICE_STEPS[i] * magnitude * increment >= autoStep) {
                        increment = NICE_STEPS[i] * magnitude * increment;
                        break;
                    }
                }
                magnitude *= 10;
            }
        }
        else {
            // Without a step, nice values are scanned from 1e-11 upward by powers of ten and the
            // first one at or above autoStep wins; autoStep 11.11 gives 20. If none is found below
            // the limit, autoStep itself is used.
            increment = autoStep;
            magnitude = 10;
            boolean found = false;
            while(!found && magnitude * 1e-12 < 1E14) {
                for(int i=0; i<NICE_STEPS.length; i++) {
                    if(NICE_STEPS[i] * magnitude * 1e-12 >= autoStep) {
                        increment = NICE_STEPS[i] * magnitude * 1e-12;
                        found = true;
                        break;
                    }
                }
                magnitude *= 10;
            }
        }
        
        // Draw range tick marks.
        if(high > low && high > 0) {
            for(double tick = Math.max(0, low - (low % increment)); tick < high; tick = tick + increment) {
                if(tick == 0) { continue; }
                String tickLabel = (shown ? chart.formatValue(series, tick) : null);
                if(tickLabel != null && prefix != null) {
                    tickLabel = prefix + tickLabel;
                }
                if(tickLabel != null && postfix != null) {
                    tickLabel += postfix;
                }
                paintTick(g, plot, r, tick, baseColor, tickLabel, lineColor, series == 0 && gridded, false, series, 0);
            }
        }
        else if(high < low && high < 0) {
            for(double tick = Math.min(0, low - (low % increment)); tick > high; tick = tick - increment) {
                if(tick == 0) { continue; }
                String tickLabel = (shown ? chart.formatValue(series, tick) : null);
                if(tickLabel != null && prefix != null) {
                    tickLabel = prefix + tickLabel;
                }
                if(tickLabel != null && postfix != null) {
                    tickLabel += postfix;
                }
                paintTick(g, plot, r, tick, baseColor, tickLabel, lineColor, series == 0 && gridded, false, series, 0);
            }
        }
        
        // Tick marks on the other side of zero.
        if(high > low && low < 0) {
            for(double tick = Math.min(0, high - (high % increment)); tick > low; tick = tick - increment) {
                if(tick == 0) { continue; }
                String tickLabel = (shown ? chart.formatValue(series, tick) : null);
                if(tickLabel != null && prefix != null) {
                    tickLabel = prefix + tickLabel;
                }
                if(tickLabel != null && postfix != null) {
                    tickLabel += postfix;
                }
                paintTick(g, plot, r, tick, baseColor, tickLabel, lineColor, series == 0 && gridded, false, series, 0);
            }
        }
        else if(high < low && low > 0) {
            for(double tick = Math.max(0, high - (high % increment)); tick < low; tick = tick + increment) {
                if(tick == 0) { continue; }
                String tickLabel = (shown ? chart.formatValue(series, tick) : null);
                if(tickLabel != null && prefix != null) {
                    tickLabel = prefix + tickLabel;
                }
                if(tickLabel != null && postfix != null) {
                    tickLabel += postfix;
                }
                paintTick(g, plot, r, tick, baseColor, tickLabel, lineColor, series == 0 && gridded, false, series, 0);
            }
        }
        
        // Draw min/max labels.
        if(shown) {
            String label1 = chart.formatValue(series, high);
            if(prefix != null) { label1 = prefix + label1; }
            if(postfix != null) { label1 += postfix; }
            paintTick(g, plot, r, high, chart.getAxisColor(), label1, lineColor, series == 0, false, series, 0);
            String label2 = (shown ? chart.formatValue(series, low) : null);
            if(prefix != null) { label2 = prefix + label2; }
            if(postfix != null) { label2 += postfix; }
            paintTick(g, plot, r, low, chart.getAxisColor(), label2, lineColor, series == 0, false, series, 0);
        }
        
        // Zero line.
        if(shown) {
            String label1 = "0";
            if(prefix != null) { label1 = prefix + label1; }
            if(postfix != null) { label1 += postfix; }
            paintTick(g, plot, r, 0, series == 0 ? chart.getAxisColor() : lineColor, label1, lineColor, true, false, series, 0);
        }        
        
        // Paint the reference values.
        for(int i=0; referenceValues != null && i<referenceValues.length; i++) {
            paintTick(g, plot, r, referenceValues[i], referenceColor, null, null, true, false, 0, 1);
        }
        
        // Paint the extra values.
        if(extraValues != null) {
            for(int i=0; i<extraValues.length; i++) {
                Color color = referenceColor;
                if(sectionColors != null && sectionColors.length > i && sectionColors[i] != null) {
                    color = sectionColors[i];
                }
                paintTick(g, plot, r, extraValues[i], color, null, null, true, true, 0, 1);
            }
        }
        
        // Draw the range axis labels.
        String label3 = null;
        if(series == 0) {
            label3 = getStringProperty("rangeAxisLabel");
        }
        else if(series > 0) {
            label3 = getStringProperty("rangeAxisLabel_" + (series + 1));
        }        
        if(label3 != null) {
            Font font3 = getNamedFont("rangeAxisLabelFont");
            FontMetrics fm3 = getFontMetrics(font3);
            g.setFont(font3);
            g.setColor(lineColor);
            int angle = series == 0 ? getIntParameter("rangeAxisLabelAngle") : getIntParameter("rangeAxisLabelAngle_" + (series + 1));
            angle = (orientation == 1 ? angle : 0);
            Dimension size1 = getTextSize(label3, fm3);
            Dimension size2 = getRotatedSize(size1, angle);
            int x = 0;
            int y = 0;
            
            // Paint the text.
            if(orientation == 1) {
                if(side == 0) {
                    int maxLabelWidth = measureRangeAxis(plot, series, true, true);
                    x = aRect.x + aRect.width - size2.width - maxLabelWidth - 9;
                    if(hasRangeBar && plot.labelPositionAt(series) == side) {
                        x -= 6;
                    }
                    if(hasOffset) {
                        x -= offset.x;
                    }
                }
                else {
                    int maxLabelWidth = measureRangeAxis(plot, series, true, true);
                    x = aRect.x + maxLabelWidth + 9;
                    if(hasRangeBar && plot.labelPositionAt(series) == side) {
                        x += 6;
                    }
                }    
                y = r.y + (r.height / 2) - (size2.height / 2);
                if(angle % 180 == 0) { y += fm3.getAscent(); }
                if(hasOffset && side == 0) { 
                    y -= offset.y; 
                }
            }
            else {
                // Horizontal axes: the label is centred over the plot and placed past the tick
                // labels below (side 0) or above (side 1) the plot.
                x = r.x + (r.width / 2) - (size2.width / 2);
                if(side == 0) {
                    y = aRect.y + 5 + measureRangeAxis(plot, series, true, true);
                    if(angle % 180 == 0) { y += fm3.getMaxAscent() - 3; }
                    if(hasRangeBar && plot.labelPositionAt(series) == side) {
                        y += 6;
                    }
                }
                else {
                    y = aRect.y + aRect.height - 7 - measureRangeAxis(plot, series, true, true);
                    if(hasRangeBar && plot.labelPositionAt(series) == side) {
                        y -= 6;
                    }
                }
                if(hasOffset && side == 0) {
                    y -= offset.y;
                    x -= offset.x;        
                }
            }
            drawText(g, label3, x, y, size1, ALIGN_START, angle, false);
        }
    }
    
    /**
     * Draws a groove and a bevelled thumb whose ends show the series' upper and lower bounds as
     * fractions of its min..max, using the linked series' values when one is set. Example
     * vertical: rect y 50 height 200, data 0..100, bounds 20..70 gives thumb ends at y 110 and
     * 210. Only visible, locked series get a bar.
     */
    private void paintRangeBar(Graphics g, PlotData plot, Rectangle r, int series) {
        series = Math.max(0, series);
        boolean isVisible = plot.isVisible(series);
        boolean hasRangeBar = plot.isLocked(series);
        if(!isVisible || !hasRangeBar) { return; }
        if(series >= axisRects.length || axisRects[series] == null) { return; }
        int linkedSeries = plot.getLinkedAxis(series);
        if(linkedSeries == -1) { linkedSeries = series; }
        double value = plot.getMaxValue(linkedSeries);
        double base = plot.getMinValue(linkedSeries);
        double high = plot.getUpperBound(linkedSeries);
        double low = plot.getLowerBound(linkedSeries);
        int axisSide = plot.getLabelPosition(linkedSeries);
        int barSide = plot.getScaleMode();
        Rectangle aRect = axisRects[series];
        if(orientation == 1) {
            int x = aRect.x;
            int y = aRect.y;
            if(axisSide == 0) {
                x = aRect.x + aRect.width - 5 - (hasOffset ? offset.x : 0);
                y -= (hasOffset ? offset.y : 0);
            }
            else {
                x = aRect.x + 5;
            }
            
            // With more than two series the bar side follows series 0's label position instead of
            // the scale mode.
            if(plot.size() > 2) {
                barSide = plot.getLabelPosition(0);
            }
            // Series 0's bar sits 5 px outside the plot edge rather than inside its own axis
            // rectangle.
            if(series == 0) {
                if(barSide == 0) {
                    x = r.x - 5 - (hasOffset ? offset.x : 0);
                    y = aRect.y - (hasOffset ? offset.y : 0);
                }
                else {
                    x = r.x + r.width + 5;
                    y = aRect.y;
                }
            }
            g.setColor(chart.getBackground().darker());
            g.drawLine(x, y, x, y + aRect.height);
            g.setColor(chart.getBackground().brighter());
            g.drawLine(x + 1, y, x + 1, y + aRect.height);
            double num1 = 0;
            double num2 = 0;
            if(value - base != 0) {
                num1 = ((high - base) / (value - base));
                num2 = ((low - base) / (value - base));
            }
            num1 = y + aRect.height - (aRect.height * num1);
            num2 = y + aRect.height - (aRect.height * num2);
            // The hit rectangle is 7 px thick, one more than the drawn bevel, making the thumb
            // slightly easier to grab.
            thumbRects[series].setBounds(x - 3, (int)Math.round(num1), 7, (int)Math.round(num2) - (int)Math.round(num1));
            drawBevel(g, Color.lightGray, x - 3, (int)Math.round(num1), 6, (int)Math.round(num2) - (int)Math.round(num1), false);
            g.setColor(Color.gray);
            g.drawLine(x - 2, (int)Math.round(num1) + 2, x + 2, (int)Math.round(num1) + 2);
            g.setColor(Color.white);
            g.drawLine(x - 2, (int)Math.round(num2) - 2, x + 2, (int)Math.round(num2) - 2);
        }
        else {
            int x = aRect.x;
            int y = aRect.y;
            if(axisSide == 0) {
                y = aRect.y + 5;
                x -= (hasOffset ? offset.x : 0);
            }
            else {
                y = aRect.y + aRect.height - 5;
            }
            
            if(plot.size() > 2) {
                barSide = plot.getLabelPosition(0);
            }
            if(series == 0) {
                if(barSide == 0) {
                    x = aRect.x - (hasOffset ? offset.x : 0);
                    y = r.y + r.height + 5 - (hasOffset ? offset.y : 0);
                }
                else {
                    x = aRect.x;
                    y = r.y - 5;
                }
            }
            g.setColor(chart.getBackground().darker());
            g.drawLine(x, y, x + aRect.width, y);
            g.setColor(chart.getBackground().brighter());
            g.drawLine(x, y + 1, x + aRect.width, y + 1);
            double num1 = 0;
            double num2 = 0;
            if(value - base != 0) {
                num1 = ((high - base) / (value - base));
                num2 = ((low - base) / (value - base));
            }
            // Horizontal bars map the lower bound to the left end, so the two ends are swapped to
            // keep num1 the leftmost coordinate.
            double start = x + (aRect.width * num2);
            num2 = x + (aRect.width * num1);
            num1 = start;
            thumbRects[series].setBounds((int)Math.round(num1), y - 3, (int)Math.round(num2) - (int)Math.round(num1), 7);
            drawBevel(g, Color.lightGray, (int)Math.round(num1), y - 3, (int)Math.round(num2) - (int)Math.round(num1), 6, false);
            g.setColor(Color.gray);
            g.drawLine((int)Math.round(num1) + 2, y - 2, (int)Math.round(num1) + 2, y + 2);
            g.setColor(Color.white);
            g.drawLine((int)Math.round(num2) - 2, y - 2, (int)Math.round(num2) - 2, y + 2);
        }
    }
    
    /**
     * Draws a groove, an 8×8 arrow button at each end and a thumb whose position and length come
     * from the zoom fractions. Example: 426 px bar gives trackLength 400; zoomLow 0.2 and zoomHigh
     * 0.3 place the thumb 80 px in with length 400 + 8 - 120 - 80 = 208.
     */
    private void paintScrollBar(Graphics g, Rectangle r) {
        if(orientation == 1) {
            int x = r.x;
            int y = r.y + r.height + 1;
            if(hasOffset) {
                x -= offset.x;
                y -= offset.y;
            }
            scrollBounds.x = x;
            scrollBounds.y = y;
            scrollBounds.height = 8;
            scrollBounds.width = r.width;
            g.setColor(chart.getBackground().darker());
            g.drawLine(x, y + 4, x + scrollBounds.width, y + 4);
            g.setColor(chart.getBackground().brighter());
            g.drawLine(x, y + 5, x + scrollBounds.width, y + 5);
            // The button is drawn sunken and its arrow glyph shifted by 1 px while held.
            drawBevel(g, Color.lightGray, x, y, 8, 8, leftHandleDrag);
            x += (leftHandleDrag ? 1 : 0);
            g.setColor(Color.black);
            g.drawLine(x + 3, y + 4, x + 3, y + 4);
            g.drawLine(x + 4, y + 3, x + 4, y + 5);
            g.drawLine(x + 5, y + 2, x + 5, y + 6);
            x = (scrollBounds.x + scrollBounds.width - 8);
            drawBevel(g, Color.lightGray, x, y, 8, 8, rightHandleDrag);
            x += (rightHandleDrag ? 1 : 0);
            g.setColor(Color.black);
            g.drawLine(x + 3, y + 2, x + 3, y + 6);
            g.drawLine(x + 4, y + 3, x + 4, y + 5);
            g.drawLine(x + 5, y + 4, x + 5, y + 4);            
            trackLength = (scrollBounds.width - 18 - 8);                

            // Thumb position and length from the zoom settings.
            int pos1 = (int)Math.round(zoomLow * trackLength);
            x = r.x + 9 + pos1;
            if(hasOffset) {
                x -= offset.x;
            }
            int pos2 = (int)Math.round(zoomHigh * trackLength);
            int length = trackLength + 8 - pos2 - pos1;
            
            thumbStart = x;
            thumbEnd = x + length;
            drawBevel(g, Color.lightGray, x, y, length, 8, false);
            g.setColor(Color.gray);
            g.drawLine(x + 2, y + 1, x + 2, y + 7);
            g.setColor(Color.white);
            g.drawLine(x + length - 2, y + 1, x + length - 2, y + 7);            
        }
        else {
            int x = r.x - 10;
            int y = r.y;
            if(hasOffset) {
                x -= offset.x;
                y -= offset.y;
            }
            scrollBounds.x = x;
            scrollBounds.y = y;
            scrollBounds.height = r.height;
            scrollBounds.width = 7;
            g.setColor(chart.getBackground().darker());
            g.drawLine(x + 4, y, x + 4, y + scrollBounds.height);
            g.setColor(chart.getBackground().brighter());
            g.drawLine(x + 5, y, x + 5, y + scrollBounds.height);
            drawBevel(g, Color.lightGray, x, y, 8, 8, leftHandleDrag);
            y += (leftHandleDrag ? 1 : 0);
            g.setColor(Color.black);
            g.drawLine(x + 4, y + 3, x + 4, y + 3);
            g.drawLine(x + 3, y + 4, x + 5, y + 4);
            g.drawLine(x + 2, y + 5, x + 6, y + 5);
            y = (scrollBounds.y + scrollBounds.height - 8);
            drawBevel(g, Color.lightGray, x, y, 8, 8, rightHandleDrag);
            y += (rightHandleDrag ? 1 : 0);
            g.setColor(Color.black);
            g.drawLine(x + 4, y + 5, x + 4, y + 5);
            g.drawLine(x + 3, y + 4, x + 5, y + 4);
            g.drawLine(x + 2, y + 3, x + 6, y + 3);
            trackLength = (scrollBounds.height - 18 - 8);                

            // Thumb position and length from the zoom settings.
            int pos1 = (int)Math.round(zoomLow * trackLength);
            y = r.y + 9 + pos1;
            if(hasOffset) {
                y -= offset.y;
            }
            int pos2 = (int)Math.round(zoomHigh * trackLength);
            int length = trackLength + 8 - pos2 - pos1;
            
            thumbStart = y;
            thumbEnd = y + length;
            drawBevel(g, Color.lightGray, x, y, 8, length, false);
            g.setColor(Color.gray);
            g.drawLine(x + 1, y + 2, x + 7, y + 2);
            g.setColor(Color.white);
            g.drawLine(x + 1, y + length - 2, x + 7, y + length - 2);
        }
    }
    
    /**
     * Maps a value to a fraction and draws a tick line across the plot plus a short mark and label
     * at the axis. lineType 0 places the value within the series' bounds on its axis rectangle;
     * lineType 1 places it along the sample axis using the zoomed plot range. The tick is skipped
     * when it falls outside, or its label would collide with the end labels, unless clipToBounds
     * is set or the value is a bound (or 0 for lineType 0).
     */
    void paintTick(Graphics g, PlotData plot, Rectangle r, double value, Color tickColor, String label, Color labelColor, boolean drawTick, boolean clipToBounds, int series, int lineType) {
        double percentage = 0;
        int axisSide = plot.getLabelPosition(series);
        int rangeBarSide = plot.labelPositionAt(series);
        int firstSide = plot.getDirection();
        double high = plot.getUpperBound(series);
        double low = plot.getLowerBound(series);
        double plotMax = plot.maximum;
        double plotMin = plot.minimum;
        Rectangle aRect = axisRects[series];
        if(lineType == 0) {
            // The rectangle was already taken for the unclamped index, so clamping here only
            // affects later lookups.
            series = Math.max(0, Math.min(plot.size() - 1, series));
            if(high - low != 0) {
                percentage = (value - low) / (high - low);
            }
        }
        else if(lineType == 1) {
            // Works out the data values at the plot's two edges from the zoomed rectangle.
            // Example: r.x 100 width 400, zoomed x -60 width 800, data 0..100 give 20 and 70, so
            // value 45 maps to 0.5.
            Rectangle zoomedRect = getZoomedBounds(plot);
            double rangeMin = 0;
            double rangeMax = 0;
            if(orientation == 1) {
                rangeMin = ((double)(r.x - zoomedRect.x) / zoomedRect.width * (plotMax - plotMin)) + plotMin;
                rangeMax = ((double)(r.width + r.x - zoomedRect.x) / zoomedRect.width * (plotMax - plotMin)) + plotMin;
            }
            else {
                rangeMin = ((double)(r.y - zoomedRect.y) / zoomedRect.height * (plotMax - plotMin)) + plotMin;
                rangeMax = ((double)(r.height + r.y - zoomedRect.y) / zoomedRect.height * (plotMax - plotMin)) + plotMin;
            }
            percentage = ((value - rangeMin) / (rangeMax - rangeMin));            
        }
        
        // Get label info.
        FontMetrics fm = g.getFontMetrics();
        int maxHeight = fm.getHeight();
        int descent = fm.getDescent();
        int stringWidth = 0;
        if(label != null) {
            stringWidth = fm.stringWidth(label);
        }
        int labelSide = axisSide;
        if(clipToBounds && series == 0 && firstSide != -1) {
            labelSide = firstSide;
        }
        
        // Ticks along a vertical axis.
        if((orientation == 1 && lineType == 0) || (orientation == 0 && lineType == 1)) {
            // Fraction 0 is at the bottom of the axis: rect y 50 height 200 and fraction 0.25 give
            // y 200.
            int pos = (int)Math.round(aRect.y + aRect.height - (percentage * aRect.height));
            boolean cond1 = pos > aRect.y && pos < aRect.y + aRect.height;
            // Requires half a text row of clearance from both ends so the label cannot overlap the
            // end labels; zero always passes for lineType 0.
            boolean cond2 = ((pos - (maxHeight / 2) > aRect.y + (descent / 2)) & (pos + maxHeight / 2 < aRect.y + aRect.height - (descent / 2))) | (lineType == 0 && value == 0);
            if(lineType == 1) {
                // Sample-axis lines measure from the top of the plot instead of from the bottom of
                // the axis rectangle.
                pos = (int)Math.round(r.y + (percentage * r.height));
                cond1 = pos > r.y && pos < r.y + r.height;
                cond2 = ((pos - (maxHeight / 2) > r.y + (descent / 2)) & (pos + maxHeight / 2 < r.y + r.height - (descent / 2))) | (pos > r.y && pos < r.y + r.height);
            }
            
            // Paint tick mark.
            if(!(cond1 && (cond2 || clipToBounds)) && !(lineType == 0 && (value == low || value == high))) { return; }
            if(drawTick) {
                g.setColor(tickColor);
                g.drawLine(r.x + 1, pos, r.x + r.width - 1, pos);
                if(hasOffset) {
                    g.drawLine(r.x, pos, r.x - offset.x, pos - offset.y);
                }
            }
            if(label != null) {
                pos -= (hasOffset && labelSide == 0 ? offset.y : 0);
                g.setColor(labelColor);
                int newX;
                // Side 0 labels are right-aligned 4 px left of the axis mark, 6 px further out
                // when the range bar shares that side; with clipToBounds, series 0 labels anchor
                // at the plot's left edge instead.
                if(labelSide == 0) {
                    newX = aRect.x + aRect.width - (hasOffset ? offset.x : 0);
                    if(clipToBounds && series == 0) {
                        newX = r.x - (hasOffset ? offset.x : 0);
                    }
                    g.drawLine(newX, pos, newX - 3, pos);
                    newX -= (stringWidth + 4);
                    if(plot.isLocked(series) && rangeBarSide == labelSide) { 
                        newX -= 6; 
                    }
                }
                else {
                    newX = aRect.x;
                    if(clipToBounds && series == 0) {
                        newX = r.x + r.width;
                    }
                    g.drawLine(newX, pos, newX + 2, pos);
                    newX += 5;
                    // Series 1 on the right also makes room when series 0 is locked with its bar
                    // on side 1, since that bar sits in the same place.
                    if(series == 1 && plot.isLocked(0) && rangeBarSide == 1) {
                        newX += 7;
                    }
                    else if(plot.isLocked(series) && rangeBarSide == labelSide) {
                        newX += 7;
                    }
                }
                // Baseline chosen so the text sits roughly centred on the tick.
                g.drawString(label, newX, pos + (maxHeight - fm.getAscent()) + 1);
            }
        }
        
        // Ticks along a horizontal axis.
        else {
            String prefix;
            String postfix;
            if(series == 0) {
                prefix = getStringProperty("rangeLabelPrefix");
                postfix = getStringProperty("rangeLabelPostfix");
            }
            else {
                prefix = getStringProperty("rangeLabelPrefix_" + (series + 1));
                postfix = getStringProperty("rangeLabelPostfix_" + (series + 1));
            }
            // The end labels' widths decide how close to the ends a centred label may come without
            // overlapping them.
            String label_1 = chart.formatValue(series, high);
            String label_2 = chart.formatValue(series, low);
            if(prefix != null && prefix.length() > 0) {
                label_1 = prefix + label_1; label_2 = prefix + label_2;
            }
            if(postfix != null && postfix.length() > 0) {
                label_1 += postfix; label_2 += postfix;
            }
            // Series 0's zero tick uses the pixel from updateZeroPixels rather than the fraction
            // along the axis rectangle.
            int pos = (int)(series == 0 && value == 0 ? zeroPixels[series] : Math.round(aRect.x + (percentage * aRect.width)));
            boolean cond1 = pos > aRect.x && pos < aRect.x + aRect.width;
            boolean cond2 = ((pos - stringWidth / 2 > aRect.x + fm.stringWidth(label_2) / 2) & (pos + stringWidth / 2 < aRect.x + aRect.width - fm.stringWidth(label_1) / 2)) | (lineType == 0 && value == 0);
            if(lineType == 1) {
                pos = (int)Math.round(r.x + (percentage * r.width));
                cond1 = pos > r.x && pos < r.x + r.width;
                cond2 = ((pos - stringWidth / 2 > r.x + fm.stringWidth(label_2) / 2) & (pos + stringWidth / 2 < r.x + r.width - fm.stringWidth(label_1) / 2)) | (pos > r.x && pos < r.x + r.width);
            }
            
            // Paint tick mark.
            if(!(cond1 && (cond2 || clipToBounds)) && !(lineType == 0 && (value == low || value == high))) { return; }
            if(drawTick) {
                g.setColor(tickColor);
                g.drawLine(pos, r.y + 1, pos, r.y + r.height - 1);
                if(hasOffset) {
                    g.drawLine(pos, r.y + r.height, pos - offset.x, r.y + r.height - offset.y);
                }
            }
            if(label != null) {
                g.setColor(labelColor);
                pos -= (hasOffset && labelSide == 0 ? offset.x : 0);
                int newY;
                // Side 0 labels hang below the axis rectangle's top (or the plot bottom with
                // clipToBounds), one text row further down for name labels when the grid is shown,
                // and 6 px more for a range bar on that side.
                if(labelSide == 0) {
                    newY = aRect.y - (hasOffset ? offset.y : 0);
                    if(clipToBounds && series == 0) {
                        newY = r.y + r.height - (hasOffset ? offset.y : 0);
                    }
                    g.drawLine(pos, newY, pos, newY + 3);
                    newY = newY + fm.getHeight();
                    if(clipToBounds && plot.isGridVisible(series) && labelSide == plot.getLabelPosition(series)) {
                        newY += fm.getHeight();
                    }
                    if(plot.isLocked(series) && rangeBarSide == labelSide) {
                        newY += 6;
                    }
                }
                else {
                    newY = aRect.y + aRect.height;
                    if(clipToBounds && series == 0) {
                        newY = r.y;
                    }
                    g.drawLine(pos, newY, pos, newY - 3);
                    newY -= 5;
                    if(clipToBounds && plot.isGridVisible(series) && labelSide == plot.getLabelPosition(series)) {
                        newY -= fm.getHeight();
                    }
                    if(series == 1 && plot.isLocked(0) && rangeBarSide == 1) {
                        newY -= 6;    
                    }
                    else if(plot.isLocked(series) && rangeBarSide == labelSide) {
                        newY -= 6;
                    }
                }
                // Labels are centred horizontally on the tick.
                g.drawString(label, pos - (stringWidth / 2), newY);
            }
        }
    }
    
    /**
     * Shows the zoom-out button only while bounds or zoom differ from the full data. It is an 8×8
     * bevel 8 px inside the plot's top-left corner (top-right for horizontal range axes), the area
     * handleGraphMouse tests for presses.
     */
    protected void paintThumbHandles(Graphics g, PlotData plot, Rectangle r) {
        if(hasRangeChanged(plot)) {
            int x = 0;
            int y = 0;
            x = r.x + 8;
            y = r.y + 8;
            if(hasOffset) { x -= offset.x; y -= offset.y; }
            if(orientation == 0) { x = r.x + r.width - 16; y = r.y + 8; }
            drawBevel(g, Color.lightGray, x, y, 8, 8, arrowPressed);
            g.setColor(Color.black);
            g.drawLine(x + 3, y + 4, x + 5, y + 4);
        }
    }
    
    /**
     * Handles presses, drags and releases on range-bar thumbs and the scroll bar. Returns at once
     * unless some series has a range bar or the scroll bar is shown. Hit tests run against the
     * rectangles from the last paint, then set the cursor, and the event type decides whether a
     * mode is entered, applied or cleared.
     */
    void handleScrollMouse(PlotData plot, AWTEvent e) {
        boolean hasRangeBar = false;
        for(int i=0; i<plot.size(); i++) {
            if(plot.isLocked(i)) { hasRangeBar = true; }
        }
        if(hasRangeBar == false && !plot.isInverted()) { return; }
        boolean inside = false;
        boolean inThumbBorderH = false;
        boolean inThumbBorderV = false;
        boolean inLargeArea = false;
        boolean inStartThumb = false;
        boolean inEndThumb = false;
        overLeftHandle = false;
        overRightHandle = false;
        // Sample count used to turn zoom fractions into the sample window passed to
        // chart.setSelection.
        int length = getSampleCount();
        int seriesCount = plot.size();
        int x = ((MouseEvent)e).getX();
        int y = ((MouseEvent)e).getY();
        
        int thumbHit = -1;
        // Vertical thumbs: a 3-4 px band at the top edge grabs the upper bound, one at the bottom
        // edge the lower bound, and the body both. The first thumb that matches wins.
        if(orientation == 1) {
            for(int i=0; i<thumbRects.length; i++) {
                // Was there a direct hit on the range thumb?
                inside =  x >= thumbRects[i].x && x <= thumbRects[i].x + thumbRects[i].width;
                inside = inside && y >= thumbRects[i].y - 3 && y <= thumbRects[i].y + thumbRects[i].height + 1;
                
                // Also check for borders.
                inThumbBorderH = y >= thumbRects[i].y -1 && y <= thumbRects[i].y + 3;
                inThumbBorderH = inThumbBorderH && x >= thumbRects[i].x && x <= thumbRects[i].x + thumbRects[i].width;
                inThumbBorderV = y >= thumbRects[i].y + thumbRects[i].height - 3 && y <= thumbRects[i].y + thumbRects[i].height + 1;
                inThumbBorderV = inThumbBorderV && x >= thumbRects[i].x && x <= thumbRects[i].x + thumbRects[i].width;
                if(inside || inThumbBorderH || inThumbBorderV) {
                    thumbHit = i;
                    break;
                }
            }
        }
        else {
            // Horizontal thumbs: the right-edge band grabs the upper bound and the left-edge band
            // the lower bound.
            for(int i=0; i<thumbRects.length; i++) {
                // Was there a direct hit on the range thumb?
                inside =  y >= thumbRects[i].y && y <= thumbRects[i].y + thumbRects[i].height;
                inside = inside && x >= thumbRects[i].x - 1 && x <= thumbRects[i].x + thumbRects[i].width + 1;
                
                // Also check for borders.
                inThumbBorderV = x >= thumbRects[i].x - 1 && x <= thumbRects[i].x + 2;
                inThumbBorderV = inThumbBorderV && y >= thumbRects[i].y && y <= thumbRects[i].y + thumbRects[i].height;
                inThumbBorderH = x >= thumbRects[i].x + thumbRects[i].width - 3 && x <= thumbRects[i].x + thumbRects[i].width + 1;
                inThumbBorderH = inThumbBorderH && y >= thumbRects[i].y && y <= thumbRects[i].y + thumbRects[i].height;
                if(inside || inThumbBorderH || inThumbBorderV) {
                    thumbHit = i;
                    break;
                }
            }
        }
        
        // Check for a hit on the scroll bar in general.
        if(!inside) {
            if(orientation == 1) {
                int startThumb = scrollBounds.x;
                int endThumb = scrollBounds.x + scrollBounds.width;
                inLargeArea = y >= scrollBounds.y && y <= scrollBounds.y + scrollBounds.height;
                inLargeArea = inLargeArea && x >= startThumb - 1 && x <= endThumb + 1;
                overLeftHandle = inLargeArea && x >= startThumb && x <= startThumb + 8;
                overRightHandle = inLargeArea && x >= endThumb - 8 && x <= endThumb;
                inStartThumb = inLargeArea && x >= thumbStart && x <= thumbStart + 2;
                inEndThumb = inLargeArea && x >= thumbEnd - 2 && x <= thumbEnd;
                inLargeArea = inLargeArea && x > thumbStart + 2 && x < thumbEnd - 2;
            }
            else {
                int startThumb = scrollBounds.y;
                int endThumb = scrollBounds.y + scrollBounds.height;
                inLargeArea = x >= scrollBounds.x && x <= scrollBounds.x + scrollBounds.width;
                inLargeArea = inLargeArea && y >= startThumb - 1 && y <= endThumb + 1;
                overLeftHandle = inLargeArea && y >= startThumb && y <= startThumb + 8;
                overRightHandle = inLargeArea && y >= endThumb - 8 && y <= endThumb;
                inStartThumb = inLargeArea && y >= thumbStart && y <= thumbStart + 2;
                inEndThumb = inLargeArea && y >= thumbEnd - 2 && y <= thumbEnd;
                inLargeArea = inLargeArea && y > thumbStart + 2 && y < thumbEnd - 2;
            }
        }
        
        if(inside && (inThumbBorderH || inThumbBorderV)) {
            chart.cursorType = (orientation == 1 ? ChartPart.V_SCROLL_CURSOR : ChartPart.H_SCROLL_CURSOR);
        }
        else if(inside) {
            chart.cursorType = ChartPart.handCursor;
        }
        else if(inStartThumb || inEndThumb) {
            chart.cursorType = (orientation == 1 ? ChartPart.H_SCROLL_CURSOR : ChartPart.V_SCROLL_CURSOR);
        }
        else if(inLargeArea) {
            chart.cursorType = ChartPart.handCursor;
        }
        
        switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED: {
                // A press stores which part was grabbed; drags then act on it until release clears
                // the flags.
                dragLowEnd = inThumbBorderH && inside;
                dragHighEnd = inThumbBorderV && inside;
                dragRange = inside && !inThumbBorderH && !inThumbBorderV;
                dragIndex = thumbHit;
                int linkedIndex = plot.getLinkedAxis(dragIndex);
                
                leftHandleDrag = overLeftHandle;
                rightHandleDrag = overRightHandle;
                overThumb = inStartThumb;
                overThumbEnd = inEndThumb;
                middleDrag = inLargeArea && !inStartThumb && !inEndThumb;
                dragPos = (orientation == 1 ? y : x);                
                dragOrigin = (orientation == 1 ? x : y);
                long now = System.currentTimeMillis();
                if(overLeftHandle || overRightHandle || inLargeArea || inside || inThumbBorderH || inThumbBorderV || inEndThumb || inStartThumb) {
                    // Any hit turns fitToData off so the user's zoom or bounds are not replaced by
                    // automatic fitting.
                    chart.fitToData = false;
                }
                if(overLeftHandle) {
                    // One sample's share of the axis, with integer division first: width 800 and
                    // 100 samples give 8 / 800 = 0.01, while width 850 gives 8 / 850 ≈ 0.0094.
                    double pos = ((double)(zoomedBounds.width / length) / zoomedBounds.width);
                    if(orientation == 0) {
                        pos = ((double)(zoomedBounds.height / length) / zoomedBounds.height);
                    }
                    // The step is clamped to the room left, and both fractions move by it, so the
                    // window slides without changing its width.
                    pos = Math.min(pos, zoomLow);
                    zoomLow -= pos;
                    zoomHigh += pos;
                    // Starts the auto-repeat thread only if none is running; release stops it by
                    // clearing animator.
                    if(animator == null) {
                        animator = new Thread(this);
                        animator.start();
                    }
                }
                else if(overRightHandle) {
                    double pos = ((double)(zoomedBounds.width / length) / zoomedBounds.width);
                    if(orientation == 0) {
                        pos = ((double)(zoomedBounds.height / length) / zoomedBounds.height);
                    }
                    pos = Math.min(pos, zoomHigh);
                    zoomLow += pos;
                    zoomHigh -= pos;
                    if(animator == null) {
                        animator = new Thread(this);
                        animator.start();
                    }
                }
                else if(inLargeArea && !overLeftHandle && !overRightHandle) {
                    // A double click in the large area between the handles resets the zoom.
                    if(now - lastClickTime < 350) {
                        zoomLow = 0;
                        zoomHigh = 0;
                    }
                }
                else if(inside && !inThumbBorderH && !inThumbBorderV && now - lastClickTime < 350) {  
                    // A double click on the thumb resets the range.
                    for(int i=0; i<plot.size(); i++) {
                        int seriesIndex = (linkedIndex == -1 ? i : linkedIndex);
                        plot.setUpperBound(seriesIndex, plot.getMaxValue(seriesIndex));
                        plot.setLowerBound(seriesIndex, plot.getMinValue(seriesIndex));
                    }
                }
                
                // The sample window is only pushed to the chart when series 0 is not locked.
                if(!plot.isLocked(0)) {
                    int firstSample = (int)Math.round(length * zoomLow);
                    // shownSamples is the visible sample count, not an index. With 100 samples,
                    // zoomLow 0.2 and zoomHigh 0.3, start is 20 and end is round(100 - 20 - 30 +
                    // 1) = 51.
                    int shownSamples = (int)Math.round(length - firstSample - (length * zoomHigh) + 1);
                    chart.setSelection(firstSample, shownSamples, false);
                }
                chart.layoutDirty = true;
                chart.refresh(true);
                chart.repaint();
                break;
            }
            // Clears every drag mode; nulling animator makes run() leave its loop at its next
            // check.
            case MouseEvent.MOUSE_RELEASED:
                dragLowEnd = false;
                dragHighEnd = false;
                dragRange = false;
                dragIndex = -1;
                overThumb = false;
                leftHandleDrag = false;
                middleDrag = false;
                overThumbEnd = false;
                rightHandleDrag = false;
                if(animator != null) {
                    animator = null;
                }
                chart.layoutDirty = true;
                chart.refresh(true);
                chart.repaint();
                break;
            case MouseEvent.MOUSE_DRAGGED: {
                // Drags that did not start on a thumb or scroll-bar part are ignored.
                if(!dragLowEnd && !dragHighEnd && !dragRange && !middleDrag && !leftHandleDrag && !rightHandleDrag && !overThumb && !overThumbEnd) {
                    break;
                }
                int pos = ((MouseEvent)e).getY();
                if(orientation == 0) {
                    pos = ((MouseEvent)e).getX();
                }
                int side = plot.getScaleMode();
                int linked = plot.getLinkedAxis(dragIndex);
                // Pixel-to-fraction conversion uses the linked axis' rectangle, or series 0's when
                // there is no link.
                Rectangle rect = axisRects[0];
                if(linked != -1) {
                    rect = axisRects[linked];
                }
                double per = 0;
                if(dragLowEnd) {
                    if(orientation == 1) {
                        chart.cursorType = ChartPart.V_SCROLL_CURSOR;
                        // Fraction measured from the bottom of the axis: rect y 50 height 200 and
                        // mouse y 100 give 0.75.
                        pos = pos - rect.y + (hasOffset && side == 0 ? offset.y : 0);
                        per = 1 - ((double)pos / rect.height);
                    }
                    else {
                        chart.cursorType = ChartPart.H_SCROLL_CURSOR;
                        pos = pos - rect.x + (hasOffset && side == 0 ? offset.x : 0);
                        per = (double)pos / rect.width;                                    
                    }
                    if(linked == -1) {
                        for(int i=0; i<seriesCount; i++) {
                            dragSeriesRange(chart, plot, i, per, 0);
                        }
                    }
                    else {
                        dragSeriesRange(chart, plot, linked, per, 0);                        
                    }
                }
                else if(dragHighEnd) {
                    if(orientation == 1) {
                        chart.cursorType = ChartPart.V_SCROLL_CURSOR;
                        pos = pos - rect.y + (hasOffset && side == 0 ? offset.y : 0);
                        per = 1 - ((double)pos / rect.height);
                    }
                    else {
                        chart.cursorType = ChartPart.H_SCROLL_CURSOR;
                        pos = pos - rect.x + (hasOffset && side == 0 ? offset.x : 0);
                        per = (double)pos / rect.width;
                    }
                    if(linked == -1) {
                        for(int i=0; i<seriesCount; i++) {
                            dragSeriesRange(chart, plot, i, 0, per);
                        }
                    }
                    else {
                        dragSeriesRange(chart, plot, linked, 0, per);
                    }
                }
                else if(dragRange) {
                    chart.cursorType = ChartPart.handCursor;
                    // Movement since the last drag event as a fraction of the axis length; upward
                    // moves give a positive value on vertical axes. dragPos is then updated so the
                    // next event is relative again.
                    int delta = (dragPos - pos);
                    if(orientation == 1) {
                        per = ((double)delta / rect.height);
                    }
                    else {
                        per = ((double)delta / rect.width);
                    }
                    if(linked == -1) {
                        for(int i=0; i<seriesCount; i++) {
                            adjustSeriesRange(chart, plot, i, per);
                        }
                    }
                    else {
                        adjustSeriesRange(chart, plot, linked, per);
                    }
                    dragPos = pos;
                }
                else if(overThumb) {
                    if(orientation == 1) {
                        chart.cursorType = ChartPart.H_SCROLL_CURSOR;
                        // The start edge is clamped between the track start and 10 px before the
                        // thumb end, so the thumb keeps a minimum length; zoomLow is the pixel
                        // distance over trackLength.
                        int trackStart = (scrollBounds.x + 8);
                        int maxPos = (thumbEnd - 10);
                        pos = Math.min(Math.max(((MouseEvent)e).getX(), trackStart), maxPos);
                        zoomLow = ((double)(pos - trackStart) / trackLength);
                    }
                    else {
                        chart.cursorType = ChartPart.V_SCROLL_CURSOR;
                        int trackStart = (scrollBounds.y + 8);
                        int maxPos = (thumbEnd - 10);
                        pos = Math.min(Math.max(((MouseEvent)e).getY(), trackStart), maxPos);
                        zoomLow = ((double)(pos - trackStart) / trackLength);
                    }
                }
                else if(overThumbEnd) {
                    if(orientation == 1) {
                        chart.cursorType = ChartPart.H_SCROLL_CURSOR;
                        // Same for the end edge, clamped to at least 10 px past the thumb start,
                        // with zoomHigh measured back from the track end.
                        int trackEnd = (scrollBounds.x + scrollBounds.width - 8);
                        int minPos = (thumbStart + 10);
                        pos = Math.max(Math.min(((MouseEvent)e).getX(), trackEnd), minPos);
                        zoomHigh = ((double)(trackEnd - pos) / trackLength);
                    }
                    else {
                        chart.cursorType = ChartPart.V_SCROLL_CURSOR;
                        int trackEnd = (scrollBounds.y + scrollBounds.height - 8);
                        int minPos = (thumbStart + 10);
                        pos = Math.max(Math.min(((MouseEvent)e).getY(), trackEnd), minPos);
                        zoomHigh = ((double)(trackEnd - pos) / trackLength);
                    }
                }
                else if(middleDrag) {
                    chart.cursorType = ChartPart.handCursor;
                    // Panning moves both fractions by the drag distance over trackLength, limited
                    // by the room left on the side it moves toward so neither goes below zero.
                    pos = (orientation == 1 ? x - dragOrigin : y - dragOrigin);
                    per = ((double)pos / trackLength);
                    if(pos > 0) {
                        per = Math.min(per, zoomHigh);
                    }
                    else {
                        per = -Math.min(-per, zoomLow);
                    }
                    zoomLow += per;
                    zoomHigh -= per;
                    dragOrigin = (orientation == 1 ? x : y);                
                }
                if(!plot.isLocked(0)) {
                    int firstSample = (int)Math.round(length * zoomLow);
                    int shownSamples = (int)Math.round(length - firstSample - (length * zoomHigh) + 1);
                    chart.setSelection(firstSample, shownSamples, false);
                }
                chart.layoutDirty = true;
                chart.refresh(true);
                chart.repaint();
                break;
            }
        }
    }
    
    /**
     * lowPercent, when non-zero, sets the upper bound to min + fraction * (max - min), accepted
     * only if it stays above the lower bound and then capped at max; highPercent sets the lower
     * bound likewise. Example: data 0..100, bounds 20..70, lowPercent 0.9 gives upper 90;
     * lowPercent 0.1 gives 10, which is below 20, so 70 stays. Descending series use the reversed
     * comparisons.
     */
    private void dragSeriesRange(ChartCanvas chart, PlotData plot, int series, double lowPercent, double highPercent) {
        double value = plot.getMaxValue(series);
        double base = plot.getMinValue(series);
        double high = plot.getUpperBound(series);
        double low = plot.getLowerBound(series);
        if(lowPercent != 0) {
            double newValue = (base + (lowPercent * (value - base)));
            if(value >= base) {
                if(newValue > low) { high = newValue; }
                high = Math.min(high, value);
            }
            else if(value < base) {
                if(newValue < low) { high = newValue; }
                high = Math.max(high, value);
            }
        }
        if(highPercent != 0) {
            double newValue = (base + (highPercent * (value - base)));
            if(value >= base) {
                if(newValue < high) { low = newValue; }
                low = Math.max(low, base);
            }
            else if(value < base) {
                if(newValue > high) { low = newValue; }
                low = Math.min(low, base);
            }
        }
        chart.setAxisTickAt(series, high);
        chart.setAxisOffsetAt(series, low);
    }
    
    /**
     * Shifts both bounds by percent * (max - min), limited so neither passes the data range.
     * Example: data 0..100, bounds 20..70: 0.5 gives +50, limited to +30, so 50..100; -0.4 gives
     * -40, limited to -20, so 0..50. Horizontal axes flip the sign first.
     */
    private void adjustSeriesRange(ChartCanvas chart, PlotData plot, int series, double percent) {
        double value = plot.getMaxValue(series);
        double base = plot.getMinValue(series);
        double high = plot.getUpperBound(series);
        double low = plot.getLowerBound(series);
        double offset = percent * (value - base);
        offset = (orientation == 1 ? offset : -offset);
        if(value >= base) {
            if(offset >= 0) {
                offset = Math.min(value - high, offset);
            }
            else {
                offset = (low + offset < base ? base - low : offset);
            }
        }
        else if(value < base) {
            if(offset <= 0) {
                offset = Math.max(value - high, offset);
            }
            else {
                offset = (low + offset > base ? base - low : offset);
            }
        }
        high += offset;
        low += offset;
        chart.setAxisTickAt(series, high);
        chart.setAxisOffsetAt(series, low);
    }
    
    /** Handles mouse events in the graph area: the zoom-out button,
        double click reset and rectangle selection zoom. */
    void handleGraphMouse(PlotData plot, AWTEvent e) {
        // Does nothing while a scroll or range-bar drag is active, so those drags cannot also
        // start a rubber band.
        if(dragLowEnd || dragHighEnd || dragRange || overThumb || overThumbEnd || middleDrag || leftHandleDrag || rightHandleDrag) { return; }
        int seriesCount = plot.size();
        int x = ((MouseEvent)e).getX();
        int y = ((MouseEvent)e).getY();
        long now = System.currentTimeMillis();

        switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                pressX = x;
                pressY = y;
                boolean inZoomOutButton = false;
                if(orientation == 1) {
                    // The zoom-out button hit area covers 9..16 px inside the top-left corner once
                    // the 3D offset is undone, or the matching area at the top-right for
                    // horizontal range axes.
                    int dx = x + (hasOffset ? offset.x : 0);
                    int dy = y + (hasOffset ? offset.y : 0);
                    inZoomOutButton = (dx > graphBounds.x + 8 && dx < graphBounds.x + 17 && dy > graphBounds.y + 8 && dy < graphBounds.y + 17) ? true : false;
                }
                else {
                    inZoomOutButton = (x < graphBounds.x + graphBounds.width - 7 && x > graphBounds.x + graphBounds.width - 16 && y > graphBounds.y + 8 && y < graphBounds.y + 17) ? true : false;
                }
                resetArmed = false;
                if(hasRangeChanged(plot) && inZoomOutButton) {
                    resetArmed = true;
                    // Zooms out by 10% of each series' span, split by how much is hidden above and
                    // below. Example: data 0..100, bounds 20..70: top 30, bottom 20, so upper
                    // gains 6 and lower loses 4, giving 16..76.
                    for(int i=0; i<seriesCount; i++) {
                        double value = plot.getMaxValue(i);
                        double base = plot.getMinValue(i);
                        double high = plot.getUpperBound(i);
                        double low = plot.getLowerBound(i);
                        double top = Math.abs(value - high);
                        double bottom = Math.abs(base - low);
                        if(top > 0 || bottom > 0) {
                            double range = (value - base) * .1;
                            double up = range * top / (top + bottom);
                            double down = range - up;
                            plot.setUpperBound(i, high + up);
                            plot.setLowerBound(i, low - down);
                        }
                    }
                    // The zoom fractions shrink by a total of 0.1 split in proportion to their
                    // sizes, each clamped at 0: 0.2 and 0.3 become 0.16 and 0.24.
                    if(zoomLow > 0 || zoomHigh > 0) {
                        double percent = 0;
                        percent = .1 * zoomLow / (zoomHigh + zoomLow);
                        zoomLow = Math.max(0, zoomLow - percent);
                        zoomHigh = Math.max(0, zoomHigh - (.1 - percent));
                    }
                    if(!plot.isLocked(0)) {
                        int length = getSampleCount();
                        int firstSample = (int)Math.round(length * zoomLow);
                        int shownSamples = (int)Math.round(length - firstSample - (length * zoomHigh) + 1);
                        chart.setSelection(firstSample, shownSamples, false);
                    }
                    arrowPressed = true;
                    chart.fitToData = false;
                }
                else if(now - lastClickTime < 350) {
                    zoomLow = 0;
                    zoomHigh = 0;
                    for(int i=0; i<seriesCount; i++) {
                        plot.setUpperBound(i, plot.getMaxValue(i));
                        plot.setLowerBound(i, plot.getMinValue(i));
                    }
                    chart.fitToData = false;
                    chart.setSelection(0, getSampleCount(), false);
                }
                chart.layoutDirty = true;
                chart.repaint();
                break;
            case MouseEvent.MOUSE_RELEASED:
                // Releases within 100 ms of the last click, or without a rubber band, only clear
                // the band and the pressed button.
                if(!(now - lastClickTime > 100) || selection == null) {
                    selection = null;
                    arrowPressed = false;
                    chart.layoutDirty = true;
                    chart.repaint();
                    return;
                }
                Rectangle newSelection = new Rectangle(selection.x - 1, selection.y - 1, selection.width + 2, selection.height + 2);
                if(orientation == 0) {
                    newSelection = new Rectangle(selection.x - 1, selection.y - 1, selection.width + 2, selection.height + 2);
                }
                if(hasOffset) {
                    newSelection.x += offset.x;
                    newSelection.y += offset.y;
                }
                // Each series drops the fractions of the zoomed area above and below the band from
                // its bounds. Example: zoomed y 50 height 200, band y 100 height 50: 0.25 off the
                // top and 0.5 off the bottom turn 0..100 into 50..75.
                for(int i=0; i<seriesCount; i++) {
                    double highPercent = (double)(newSelection.y - zoomedBounds.y) / zoomedBounds.height;
                    if(orientation == 0) {
                        highPercent = (double)(zoomedBounds.x + zoomedBounds.width - newSelection.x - newSelection.width) / zoomedBounds.width;
                    }
                    double lowPercent = (double)(zoomedBounds.y + zoomedBounds.height - newSelection.y - newSelection.height) / zoomedBounds.height;
                    if(orientation == 0) {
                        lowPercent = (double)(newSelection.x - zoomedBounds.x) / zoomedBounds.width;
                    }
                    double high = plot.getUpperBound(i);
                    double low = plot.getLowerBound(i);
                    double newHigh = highPercent * (high - low);
                    double newLow = lowPercent * (high - low);
                    plot.setUpperBound(i, high - newHigh);
                    plot.setLowerBound(i, low + newLow);
                }
                // The zoom fractions come straight from the band's position within zoomedBounds,
                // which spans the whole sample axis. Example: zoomed x -60 width 800, band x 100
                // width 200 give zoomLow 0.2 and zoomHigh 0.55.
                if(orientation == 1) {
                    zoomLow = (double)(newSelection.x - zoomedBounds.x) / zoomedBounds.width;
                    zoomHigh = (double)(zoomedBounds.x + zoomedBounds.width - newSelection.x - newSelection.width) / zoomedBounds.width;
                }
                else {
                    zoomLow = (double)(newSelection.y - zoomedBounds.y) / zoomedBounds.height;
                    zoomHigh = (double)(zoomedBounds.y + zoomedBounds.height - newSelection.y - newSelection.height) / zoomedBounds.height;
                }
                if(!plot.isLocked(0)) {
                    int length = getSampleCount();
                    int firstSample = (int)Math.round(length * zoomLow);
                    int shownSamples = (int)Math.round(length - firstSample - (length * zoomHigh) + 1);
                    chart.setSelection(firstSample, shownSamples, false);
                }
                chart.fitToData = false;
                selection = null;
                arrowPressed = false;
                chart.layoutDirty = true;
                chart.repaint();
                break;
            case MouseEvent.MOUSE_DRAGGED:
                // No rubber band while the zoom-out button is held or before any press has been
                // recorded.
                if(arrowPressed) { return; }
                if(pressX < 0 || pressY < 0) { return; }
                int offsetX = 0;
                int offsetY = 0;
                if(hasOffset) { offsetX = offset.x; offsetY = offset.y; }
                // Both corners are clamped 1 px inside the plot, shifted by the 3D offset; bands
                // narrower or shorter than 3 px are dropped.
                int pressX1 = Math.max(graphBounds.x - offsetX + 1, pressX);
                int pressY1 = Math.max(graphBounds.y - offsetY + 1, pressY);
                pressX1 = Math.min(graphBounds.x + graphBounds.width - offsetX - 1, pressX1);
                pressY1 = Math.min(graphBounds.y + graphBounds.height - offsetY - 1, pressY1);
                int x2 = Math.max(graphBounds.x - offsetX + 1, x);
                int y2 = Math.max(graphBounds.y - offsetY + 1, y);
                x2 = Math.min(graphBounds.x + graphBounds.width - offsetX - 1, x2);
                y2 = Math.min(graphBounds.y + graphBounds.height - offsetY - 1, y2);
                selection = new Rectangle();
                selection.x = Math.min(pressX1, x2);
                selection.y = Math.min(pressY1, y2);
                selection.width = Math.abs(pressX1 - x2);
                selection.height = Math.abs(pressY1 - y2);
                if(selection.width < 3 || selection.height < 3) {
                    selection = null;
                }
                chart.repaint();
                break;
        }
    }
    
    /**
     * Lets the user drag plot edges whose flag is set to change the plot margins. A move over an
     * edge band records it in insetHit and sets a resize cursor, a drag writes that inset from the
     * mouse position, and a double click sets it back to -1 (automatic). Every event ends by
     * writing the insets back to the plot.
     */
    void handleInsetMouse(PlotData plot, AWTEvent e) {
        int graphTop = 0;
        int graphLeft = 0;
        int graphRight = 0;
        int graphBottom = 0;
        if(graphBounds != null) {
            graphTop = graphBounds.y;
            graphLeft = graphBounds.x - (hasOffset ? offset.x : 0);
            graphRight = graphBounds.x + graphBounds.width;
            graphBottom = graphBounds.y + graphBounds.height - (hasOffset ? offset.y : 0);
        }
        long now = System.currentTimeMillis();
        int x = ((MouseEvent)e).getX();
        int y = ((MouseEvent)e).getY();
        Insets insets = plot.getMargins();
        switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                pressX = x;
                pressY = y;
                // Relies on insetHit from the preceding mouse move; the double click test uses the
                // same 350 ms window as the other handlers.
                if(insetHit >= 0 && now - lastClickTime < 350) {
                    switch(insetHit) {
                        case 0:
                            insets.left = -1;
                            break;
                        case 1:
                            insets.right = -1;
                            break;
                        case 2:
                            insets.top = -1;
                            break;
                        case 3:
                            insets.bottom = -1;
                            break;
                    }
                    chart.layoutDirty = true;
                }
                break;
            case MouseEvent.MOUSE_MOVED:
                // Edges are tested in the order top, left, bottom, right, so at a corner the first
                // matching enabled edge wins.
                if(plot.isFlag(2) && x >= graphLeft && x <= graphRight && y >= graphTop - 1 && y <= graphTop + 3) {
                    chart.cursorType = ChartPart.V_RESIZE_CURSOR;
                    insetHit = 2;
                }
                else if(plot.isFlag(0) && x >= graphLeft - 1 && x <= graphLeft + 3 && y >= graphTop && y <= graphBottom) {
                    chart.cursorType = ChartPart.H_RESIZE_CURSOR;
                    insetHit = 0;
                }
                else if(plot.isFlag(3) && x >= graphLeft && x <= graphRight && y >= graphBottom - 3 && y <= graphBottom + 1) {
                    chart.cursorType = ChartPart.V_RESIZE_CURSOR;
                    insetHit = 3;
                }
                else if(plot.isFlag(1) && x >= graphRight - 3 && x <= graphRight + 1 && y >= graphTop && y <= graphBottom) {
                    chart.cursorType = ChartPart.H_RESIZE_CURSOR;
                    insetHit = 1;
                }
                else {
                    insetHit = -1;
                }
                break;
            case MouseEvent.MOUSE_DRAGGED:
                int offsetX = 0;
                int offsetY = 0;
                if(hasOffset) { offsetX = offset.x; offsetY = offset.y; }
                if(insetHit >= 0) {
                    Dimension size = chart.getSize();
                    switch(insetHit) {
                        case 0:
                            // The left inset follows the mouse plus the 3D offset but stays at
                            // least 5 px short of the plot's right edge.
                            insets.left = Math.max(0, x) + offsetX;
                            if(graphBounds != null) {
                                insets.left = Math.min(insets.left, graphBounds.x + graphBounds.width - 5);
                            }
                            chart.cursorType = ChartPart.H_RESIZE_CURSOR;
                            break;
                        case 1:
                            // Right and bottom insets are distances from the chart's far edge,
                            // capped so the plot keeps at least 5 px.
                            insets.right = Math.max(size.width - x, 0);
                            if(graphBounds != null) {
                                insets.right = Math.min(insets.right, size.width - graphBounds.x - 5);
                            }
                            chart.cursorType = ChartPart.H_RESIZE_CURSOR;
                            break;
                        case 2:
                            insets.top = Math.max(y, 0);
                            if(graphBounds != null) {
                                insets.top = Math.min(insets.top, graphBounds.y + graphBounds.height - 5);
                            }
                            chart.cursorType = ChartPart.V_RESIZE_CURSOR;
                            break;
                        case 3:
                            insets.bottom = Math.max(size.height - y, 0) - offsetY;
                            if(graphBounds != null) {
                                insets.bottom = Math.min(insets.bottom, size.height - graphBounds.y - 5);
                            }
                            chart.cursorType = ChartPart.V_RESIZE_CURSOR;
                            break;
                    }
                    chart.layoutDirty = true;
                    chart.refresh(true);
                    chart.repaint();
                }
                break;
        }
        // setMargins takes the order top, left, bottom, right.
        plot.setMargins(insets.top, insets.left, insets.bottom, insets.right);
    }

    /**
     * Auto-repeat for a held scroll-bar arrow: waits 250 ms, then every 35 ms slides the window by
     * one sample's share while the mouse is still over a handle. The loop stops once animator no
     * longer refers to this thread.
     */
    public void run() {
        Thread thisThread = Thread.currentThread();
        try { Thread.sleep(250); }
        catch (InterruptedException e) {}
        // The sample count and step are read once when the thread starts.
        int length = getSampleCount();
        double per = ((double)(zoomedBounds.width / getSampleCount()) / zoomedBounds.width);
        while(animator == thisThread) {
            if(overLeftHandle) {
                per = Math.min(per, zoomLow);
                zoomLow -= per;
                zoomHigh += per;
                if(!chart.getPlotData().isLocked(0)) {
                    int firstSample = (int)Math.round(length * zoomLow);
                    int shownSamples = (int)Math.round(length - firstSample - (length * zoomHigh) + 1);
                    chart.setSelection(firstSample, shownSamples, false);
                }
                chart.layoutDirty = true;
                chart.repaint();
            }    
            if(overRightHandle) {
                per = Math.min(per, zoomHigh);
                zoomLow += per;
                zoomHigh -= per;
                if(!chart.getPlotData().isLocked(0)) {
                    int firstSample = (int)Math.round(length * zoomLow);
                    int shownSamples = (int)Math.round(length - firstSample - (length * zoomHigh) + 1);
                    chart.setSelection(firstSample, shownSamples, false);
                }
                chart.layoutDirty = true;
                chart.repaint();
            }
            try { Thread.sleep(35); }
            catch (InterruptedException e) {}
        }
    }
    
    /**
     * True when any series' bounds differ from its data min or max, or when the sample axis is
     * zoomed so that zoomedBounds is longer than the plot.
     */
    boolean hasRangeChanged(PlotData plot) {
        boolean result = false;
        for(int i=0; i<plot.size(); i++) {
            result |= (plot.getMaxValue(i) != plot.getUpperBound(i) | plot.getMinValue(i) != plot.getLowerBound(i));
        }
        if(orientation == 1) {
            result |= zoomedBounds.width != graphBounds.width;
        }
        else {
            result |= zoomedBounds.height != graphBounds.height;
        }
        return result;
    }
    
    /** Resizes the axis and thumb rectangle arrays, filling new slots with empty rectangles. */
    private void resizeArrays(int oldSize, int newSize) {
        // Copies the leading entries that fit and creates rectangles for new slots from oldSize
        // onward; thumbRects uses the same oldSize, which is the axis array length.
        Rectangle[] tmp = new Rectangle[newSize];
        System.arraycopy(axisRects, 0, tmp, 0, Math.min(oldSize, newSize));
        for(int i=oldSize; i<newSize; i++) {
            tmp[i] = new Rectangle();
        }
        axisRects = tmp;
        
        tmp = new Rectangle[newSize];
        System.arraycopy(thumbRects, 0, tmp, 0, Math.min(oldSize, newSize));
        for(int i=oldSize; i<newSize; i++) {
            tmp[i] = new Rectangle();
        }
        thumbRects = tmp;
    }
    
    /**
     * Draws the rubber band as a dotted outline: j alternates so every other pixel is set, giving
     * dots at x, x + 2, x + 4 for a 6 px edge.
     */
    protected void paintSelection(Graphics g) {
        g.setColor(chart.getAxisColor());
        if(selection != null) {
            for(int i=selection.x, j=1; i<selection.x + selection.width; i++, j = (j == 0 ? 1 : 0)) {
                if(j == 1) {
                    g.drawLine(i, selection.y, i, selection.y);
                    g.drawLine(i, selection.y + selection.height, i, selection.y + selection.height);
                }
            }
            for(int i=selection.y, j=1; i<selection.y + selection.height; i++, j = (j == 0 ? 1 : 0)) {
                if(j == 1) {
                    g.drawLine(selection.x, i, selection.x, i);
                    g.drawLine(selection.x + selection.width, i, selection.x + selection.width, i);
                }
            }
        }
    }
}
