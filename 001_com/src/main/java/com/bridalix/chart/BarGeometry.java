/*
 * Lays out and paints the bars of a BarSeries. layoutPlot first takes room for the sample labels
 * from the chart area, and layoutChild then stores one rectangle per series and sample in
 * barBounds. paintPlot, hitTest, toPoint and paintLabel all read those stored rectangles, so they
 * reflect the last layout. The barBounds grid gets its size from the series and sample counts when
 * prepareLayout runs. visible keeps the graph rectangle of that layout and limits hit tests and
 * value labels to it.
 */
package com.bridalix.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * The bar renderer of a BarSeries. Every sample gets an equal slot along the sample axis of the
 * plot rectangle (the zoomed extent, so zooming widens the slots); the bars of a slot take
 * 1 / (1 + gap ratio) of it, side by side (normal), on top of each other (stacked) or over each
 * other (overlapped). Bars run from zero, or the nearest visible bound, to their value on the
 * series' range axis and are clipped to the visible graph.
 */
public class BarGeometry extends OverlayChart {

    /**
     * The same object as host, held under its own type to reach the bar settings and values.
     */
    private BarSeries bars;
    /** Bar rectangles of the last layout, [series][sample]; null where a sample has no value. */
    private Rectangle[][] barBounds;
    /** The visible graph of the last layout. */
    private Rectangle visible;

    public BarGeometry(BarSeries host) {
        super(host);
        bars = host;
        // Sized from the counts of the series at construction; layoutChild indexes this grid with
        // the current counts.
        prepareLayout();
        visible = new Rectangle();
    }

    protected void prepareLayout() {
        barBounds = new Rectangle[bars.getSeriesCount()][bars.getSampleCount()];
    }

    private boolean isVertical() {
        return host.getPlotData().getAlignment() == PlotData.VERTICAL;
    }

    /** Sample labels are drawn along the sample axis, as ZoomAxisPanel.paintGraph measures them. */
    private boolean showSampleLabels() {
        return (bars.labelsEnabled && (bars.barLabelStyle == ChartCanvas.STYLE_2 || bars.barLabelStyle == ChartCanvas.VALUE_STYLE_4))
            || bars.stackedLabels;
    }

    private int getSampleLabelAngle() {
        // The parameter name switches to barLabelAngle when the series has its own sample labels.
        return getIntParameter(bars.sampleLabels != null ? "barLabelAngle" : "sampleLabelAngle");
    }

    /** The largest sample label, rotated. */
    private Dimension getSampleLabelSize() {
        FontMetrics fm = getFontMetrics(getNamedFont("barLabelFont"));
        String[] labels = bars.getLabels();
        Dimension max = new Dimension();
        for (int i = 0; i < labels.length; i++) {
            Dimension d = getRotatedSize(getTextSize(labels[i], fm), getSampleLabelAngle());
            max.width = Math.max(max.width, d.width);
            max.height = Math.max(max.height, d.height);
        }
        return max;
    }

    /**
     * Takes the room of the sample labels from the chart area: below the graph for vertical
     * bars, left of it for horizontal ones.
     */
    protected void layoutPlot(Rectangle bounds) {
        if (showSampleLabels()) {
            Dimension d = getSampleLabelSize();
            if (isVertical()) {
                // Vertical bars lose the label height plus 4 px at the bottom; horizontal bars
                // lose the label width plus 6 px on the left.
                bounds.height -= d.height + 4;
            }
            else {
                bounds.x += d.width + 6;
                bounds.width -= d.width + 6;
            }
        }
    }

    /** Pixel of a value on a range axis, with the value held inside the shown bounds. */
    private int toPixel(int range, double value, Rectangle r) {
        PlotData plot = host.getPlotData();
        double low = Math.min(plot.getLowerBound(range), plot.getUpperBound(range));
        double high = Math.max(plot.getLowerBound(range), plot.getUpperBound(range));
        // The min/max pair handles reversed bounds, so with bounds 100..0 a value of 150 is held
        // to 100 before conversion.
        return plot.toPixel(range, Math.max(low, Math.min(high, value)), r);
    }

    protected void layoutChild(Rectangle parent, Rectangle plotSize) {
        visible = new Rectangle(parent);
        boolean vertical = isVertical();
        int series = bars.getSeriesCount();
        int samples = bars.getSampleCount();
        int type = bars.getBarType();
        // For example, width 400 with 8 samples gives a slot of 50; a gap ratio of 0.25 makes the
        // group 40; normal bars of 2 series are then 20 wide each. Math.max keeps zero samples
        // from dividing by zero.
        double slot = (double) (vertical ? plotSize.width : plotSize.height) / Math.max(1, samples);
        double group = slot / (1 + bars.getGapRatio());
        double width = type == BarSeries.BAR_NORMAL ? group / series : group;
        int start = vertical ? plotSize.x : plotSize.y;
        for (int j = 0; j < samples; j++) {
            double positive = 0;
            double negative = 0;
            for (int i = 0; i < series; i++) {
                double v = bars.getValue(i, j);
                // Cleared first, so a NaN value leaves the slot null and paint and hit tests skip
                // it.
                barBounds[i][j] = null;
                if (Double.isNaN(v)) {
                    continue;
                }
                double from = 0;
                if (type == BarSeries.BAR_STACKED) {
                    // Positive and negative values stack on separate running totals. For example,
                    // 3, -2, 4 give bars 0..3, 0..-2 and 3..7.
                    from = v >= 0 ? positive : negative;
                    v += from;
                    if (v >= 0) {
                        positive = v;
                    }
                    else {
                        negative = v;
                    }
                }
                // The group is centred in its slot, and normal bars step sideways by series. For
                // example, sample 1, slot 50, group 40 and series 1 of width 20 give 50 + 5 + 20 =
                // 75.
                double pos = slot * j + (slot - group) / 2
                    + (type == BarSeries.BAR_NORMAL ? width * i : 0);
                // Both edges are rounded from the exact position, so neighbouring bars meet
                // without gaps or overlaps.
                int a = start + (int) Math.round(pos);
                int b = start + (int) Math.round(pos + width);
                int p1 = toPixel(bars.getSeriesAxis(i), from, plotSize);
                int p2 = toPixel(bars.getSeriesAxis(i), v, plotSize);
                // The min/abs pair gives negative bars, and bars on a reversed axis, a positive
                // height.
                barBounds[i][j] = vertical
                    ? new Rectangle(a, Math.min(p1, p2), b - a, Math.abs(p2 - p1))
                    : new Rectangle(Math.min(p1, p2), a, Math.abs(p2 - p1), b - a);
            }
        }
    }

    /** The bounds of a bar as last laid out, or null. */
    public Rectangle computeBounds(int series, int sample) {
        Rectangle r = barBounds[series][sample];
        // A copy is returned, so callers cannot move the stored bar.
        return r != null ? new Rectangle(r) : null;
    }

    protected Point toPoint(int series, int sample) {
        Rectangle r = computeBounds(series, sample);
        // The middle of the top edge, whatever the sign of the value.
        return r != null ? new Point(r.x + r.width / 2, r.y) : null;
    }

    protected LabeledValue hitTest(Point p) {
        LabeledValue found = super.hitTest(p);
        // The overlays get the first chance. Series are then tried from last to first, so the bar
        // painted on top wins where bars overlap.
        for (int i = barBounds.length - 1; found == null && i >= 0; i--) {
            for (int j = 0; found == null && j < barBounds[i].length; j++) {
                if (barBounds[i][j] != null && barBounds[i][j].contains(p) && visible.contains(p)) {
                    found = bars.getSample(i, j);
                }
            }
        }
        return found;
    }

    /** The backdrop, range axes and axis labels come first. */
    protected void paintBackground(Graphics g, PlotData plot, Rectangle chartBounds) {
        host.paintContent(g, chartBounds);
    }

    protected void paintPlot(Graphics g, Rectangle parent, Rectangle plotSize) {
        Shape clip = g.getClip();
        // The left and top border pixels of the graph are left out of the clip.
        g.clipRect(parent.x + 1, parent.y + 1, parent.width - 1, parent.height - 1);
        for (int i = 0; i < barBounds.length; i++) {
            for (int j = 0; j < barBounds[i].length; j++) {
                Rectangle r = barBounds[i][j];
                if (r != null) {
                    paintBar(g, r, i, j);
                }
            }
        }
        // The old clip is restored before the value labels, so those labels may extend past the
        // graph.
        g.setClip(clip);
        Font font = getNamedFont("font");
        FontMetrics fm = getFontMetrics(font);
        g.setFont(font);
        g.setColor(host.getForeground());
        for (int i = 0; i < barBounds.length; i++) {
            for (int j = 0; j < barBounds[i].length; j++) {
                Rectangle r = barBounds[i][j];
                String text = r != null
                    ? host.formatLabelWith(i, j, ChartCanvas.STYLE_1, true, null) : null;
                // For vertical bars only the bar's centre x is tested, against the graph's top
                // row. For horizontal bars the bar's centre is tested.
                if (text != null && text.length() > 0 && visible.contains(r.x + r.width / 2,
                    isVertical() ? visible.y + 1 : r.y + r.height / 2)) {
                    Dimension size = getTextSize(text, fm);
                    // The raw sample value, not the stacked total, decides the side: above or
                    // right for zero and up, below or left for negatives.
                    boolean up = bars.getValue(i, j) >= 0;
                    if (isVertical()) {
                        drawText(g, text, r.x + r.width / 2 - size.width / 2,
                            up ? r.y - 3 : r.y + r.height + fm.getAscent(), size, 0, 0, false);
                    }
                    else {
                        drawText(g, text, up ? r.x + r.width + 3 : r.x - size.width - 3,
                            r.y + r.height / 2 + fm.getAscent() / 2, size, 0, 0, false);
                    }
                }
            }
        }
        if (showSampleLabels()) {
            paintSampleLabels(g, parent, plotSize);
        }
    }

    private void paintBar(Graphics g, Rectangle r, int series, int sample) {
        Color c = bars.getBarColor(sample);
        if (c == null) {
            // A single series without seriesHighlight gets one colour per sample; otherwise colour
            // follows the series.
            c = host.getEffectiveColor(
                bars.getSeriesCount() <= 1 && !bars.seriesHighlight ? sample : series);
        }
        g.setColor(c);
        g.fillRect(r.x, r.y, r.width, r.height);
        if (bars.isShaded()) {
            g.setColor(darkenColor(c));
            // The darker band covers the right third. A bar 30 px wide gets a band from x + 20
            // that is 10 px wide.
            g.fillRect(r.x + r.width * 2 / 3, r.y, r.width - r.width * 2 / 3, r.height);
        }
        if (bars.isOutlined()) {
            Color border = bars.getBorderColor();
            if (border == null) {
                border = bars.getSeriesBorderColor(series);
            }
            // The border colour is chosen in this order: the chart-wide border, then the series
            // border, then a darker fill colour.
            g.setColor(border != null ? border : darkenColor(c));
            g.drawRect(r.x, r.y, r.width, r.height);
        }
        if (bars.isSelected(series, sample)) {
            g.setColor(host.getForeground());
            // A selected bar gets two outlines, 1 px and 2 px outside its rectangle.
            g.drawRect(r.x - 1, r.y - 1, r.width + 2, r.height + 2);
            g.drawRect(r.x - 2, r.y - 2, r.width + 4, r.height + 4);
        }
    }

    /** One label per visible sample slot, centred under (or left of) the slot. */
    private void paintSampleLabels(Graphics g, Rectangle parent, Rectangle plotSize) {
        Font font = getNamedFont("barLabelFont");
        FontMetrics fm = getFontMetrics(font);
        g.setFont(font);
        g.setColor(host.getForeground());
        String[] labels = bars.getLabels();
        int angle = getSampleLabelAngle();
        boolean vertical = isVertical();
        // Slots here come from the number of labels rather than the sample count, so the labels
        // line up with the bars only when the two are equal.
        double slot = (double) (vertical ? plotSize.width : plotSize.height)
            / Math.max(1, labels.length);
        // Stacked axes put their scroll bar between the graph and the labels.
        int bar = host.getPlotData().isInverted() ? 10 : 0;
        for (int j = 0; j < labels.length; j++) {
            if (labels[j] == null) {
                continue;
            }
            // The centre of slot j. For example, plot x 10 with slot 50 puts label 2 at 10 + 125 =
            // 135.
            int center = (int) Math.round((vertical ? plotSize.x : plotSize.y) + slot * (j + 0.5));
            Dimension size = getTextSize(labels[j], fm);
            Dimension turned = getRotatedSize(size, angle);
            // Labels whose centre falls outside the visible graph, such as slots zoomed out of
            // view, are skipped.
            if (vertical && center >= parent.x && center <= parent.x + parent.width) {
                int y = parent.y + parent.height + 3 + bar
                    + (angle % 180 == 0 ? fm.getAscent() : 0);
                drawText(g, labels[j], center - turned.width / 2, y, size, 0, angle, false);
            }
            else if (!vertical && center >= parent.y && center <= parent.y + parent.height) {
                drawText(g, labels[j], parent.x - turned.width - 4 - bar,
                    center - turned.height / 2 + (angle % 180 == 0 ? fm.getAscent() : 0), size,
                    0, angle, false);
            }
        }
    }

    /**
     * Left empty so the renderer draws no frame around bars.
     */
    protected void paintFrame(Graphics g) {
    }

    protected void paintLabel(Graphics g, String text, Rectangle chartBounds, int i, int j,
                              Font font, FontMetrics metrics) {
        Point p = toPoint(i, j);
        if (text != null && p != null) {
            // The boxed label is placed 4 px above the bar's top-centre point.
            paintBoxedLabel(g, text, p.x, p.y - 4, getTextSize(text, metrics),
                host.getForeground(), metrics);
        }
    }
}
