/*
 * Keeps a chart's data model (a ChartData) alongside per-series and per-sample presentation
 * arrays, forwards axis settings to the inherited axis object, and tracks selection, hover and
 * ItemListeners. Most setters follow one pattern: change the model or an array, raise some of the
 * dirty, layoutDirty and labelsDirty flags, call invalidateLabels when angled labels may change,
 * then call refresh. The arrays sized by series or sample count are kept in step with the model by
 * resizeArrays after structural changes. Mouse events pass through processEvent into the zoom
 * panel, the legend view, hover tracking and selectItem, which spreads selections to ChartCanvas
 * overlays and notifies listeners. Layout, painting, point mapping and hit testing are handed to
 * renderer.
 */
package com.bridalix.chart;

import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

/**
 * Implements ItemSelectable through addItemListener, removeItemListener and getSelectedObjects.
 * Item events carry LabeledValue objects as their items.
 */
public abstract class ChartCanvas extends Chart implements java.awt.ItemSelectable {

    /**
     * Label position codes.
     */
    public final static int POS_INSIDE = 0;
    public final static int POS_OUTSIDE = 1;
    /**
     * Alignment codes.
     */
    public final static int ALIGN_START = 0;
    public final static int ALIGN_END = 1;
    public final static int ALIGN_CENTER = 2;
    public final static int ALIGN_FULL = 3;
    /**
     * Label style codes. buildLabel compares the bar, sample and value label styles against its
     * type argument using these values.
     */
    public final static int STYLE_0 = 0;
    public final static int STYLE_1 = 1;
    public final static int STYLE_2 = 2;
    public final static int STYLE_3 = 3;
    /**
     * Value label style codes. setValueLabelStyle accepts only 0, 1, 3, 4 and 5. Outside pie
     * charts, style 5 is replaced by STYLE_1 before that check.
     */
    public final static int VALUE_STYLE_0 = 0;
    public final static int VALUE_STYLE_1 = 1;
    public final static int VALUE_STYLE_2 = 2;
    public final static int VALUE_STYLE_3 = 3;
    public final static int VALUE_STYLE_4 = 4;
    public final static int VALUE_STYLE_5 = 5;

    /**
     * Every data getter and setter here delegates to this model. setData replaces it.
     */
    protected ChartData data;
    /**
     * Visible sample window: [0] is the first visible index and [1] is the count of visible
     * samples. setSampleCount and setSelection set it, and addValue widens it. getRange returns
     * this same array.
     */
    protected int[] window;

    /**
     * sampleColors is indexed by sample. The other two arrays are indexed by series. resizeArrays
     * rebuilds them and keeps their leading entries. A null entry means no color has been set.
     */
    private java.awt.Color[] sampleColors, seriesColors, seriesBorderColors;
    private java.awt.Color background;
    /**
     * Current label styles. The setters keep them, and buildLabel reads them to decide which label
     * parts to show.
     */
    int barLabelStyle, sampleLabelStyle, valueLabelStyle;
    /**
     * stackedLabels lets bar labels show with type STYLE_3 in bar charts even while labelsEnabled
     * is false.
     */
    boolean labelsEnabled, sampleLabelsEnabled, stackedLabels;
    /**
     * One value-label flag per series. In both the setter and the getter, index -1 stands for all
     * series.
     */
    private boolean[] seriesLabelVisible;
    /**
     * Set to null by the constructor and by reset. Label reads and writes go through data.
     */
    String[] sampleLabels;
    /**
     * Decimal places per series. A stored -1 makes getFractionDigits ask the axis for its computed
     * decimals.
     */
    private int[] fractionDigits;
    /**
     * Range axis index per series. getSeriesAxis caps stored values to the axis count.
     */
    int[] seriesAxes;
    /**
     * Per-series formats used by formatValue. A null entry falls back to formatNumber.
     */
    private java.text.NumberFormat[] numberFormats;

    /**
     * Listeners notified by fireItemEvent, in the order they were added.
     */
    private java.util.Vector itemListeners;
    /**
     * Last selected item, reported as DESELECTED when a different item replaces it or the
     * selection is cleared.
     */
    private LabeledValue selection;
    /**
     * Indexes of the last selection made through selectItem. Each is -1 when no selection of that
     * kind exists.
     */
    int selectedSample, selectedSeries;
    /**
     * Item found under the pointer by the last hit test, kept so that repaints happen only when
     * the hovered item changes.
     */
    private LabeledValue hoverItem;
    /**
     * Becomes true after the first resize of this component that has a real size has painted
     * directly.
     */
    private boolean painted;

    /**
     * Creates no ChartData, zoom panel or per-series arrays. Only the Chart superclass is set up.
     */
    public ChartCanvas() {
        super();
    }

    /**
     * Single-series chart with the given number of samples.
     */
    public ChartCanvas(int samples) {
        this(1, samples);
    }

    /**
     * The color, label-visibility and window arrays must exist before setSampleCount and
     * setSeriesCount run. Those two methods act only when the count differs from what data
     * reports, and they then call resizeArrays, which reads these arrays.
     */
    public ChartCanvas(int series, int samples) {
        super();
        zoomPanel = new ZoomAxisPanel(this);
        data = new ChartData(series, samples);
        sampleColors = new java.awt.Color[samples];
        seriesColors = new java.awt.Color[series];
        seriesBorderColors = new java.awt.Color[series];
        seriesLabelVisible = new boolean[series];
        window = new int[2];
        // Starts with a near-maximal visible count. setSampleCount puts the sample count here
        // whenever it changes the count.
        window[1] = Integer.MAX_VALUE - 1;
        setSampleCount(samples);
        setSeriesCount(series);
        itemListeners = new java.util.Vector();
        numberFormats = new java.text.NumberFormat[series];
        seriesAxes = new int[series];
        // Allocated after setSeriesCount, so it is sized by the series count the model reports.
        fractionDigits = new int[getSeriesCount()];
        selectedSample = -1;
        selectedSeries = -1;
        // Null installs a copy of the default colors.
        setPalette(null);
        seriesLabelVisible = new boolean[getSeriesCount()];
        sampleLabels = null;
        labelsEnabled = false;
        // Sized per series when there is more than one series, otherwise per sample. This matches
        // how selectItem indexes it. Example: 3 series with 10 samples gives 3 flags, and 1 series
        // with 10 samples gives 10.
        highlighted = new boolean[series > 1 ? series : samples];
    }

    /**
     * Counts drop back to one series and one sample. seriesAxes is rebuilt last so that it matches
     * the final series count.
     */
    public void reset() {
        // Parent state is reset first. The arrays below are then rebuilt from the current series
        // count, before the counts drop to one.
        super.reset();
        fractionDigits = new int[getSeriesCount()];
        selectedSample = -1;
        selectedSeries = -1;
        setPalette(null);
        seriesLabelVisible = new boolean[getSeriesCount()];
        setSampleLabels(null);
        setSeriesNames(null);
        sampleLabels = null;
        setSeriesCount(1);
        setSampleCount(1);
        // Clears the values of the remaining series 0. This also marks the layout dirty and
        // refreshes.
        setSeriesValues(0, (double[]) null);
        labelsEnabled = false;
        seriesAxes = new int[getSeriesCount()];
    }

    /**
     * resizeArrays brings the color, axis, digit and flag arrays to the new model's counts. The
     * visible window is left as it was.
     */
    public void setData(ChartData data) {
        this.data = data;
        ChartCanvas.this.resizeArrays();
        refresh();
    }

    public ChartData getData() {
        return ChartCanvas.this.data;
    }

    // data values

    public void setSeriesSamples(int series, LabeledValue[] samples) {
        // Replaces a whole series in the model. Label invalidation runs only when that series
        // shows value labels at a nonzero angle. The size cache is cleared because label widths
        // may change.
        ChartCanvas.this.data.setSeriesSamples(series, samples);
        dirty = true;
        layoutDirty = true;
        if (isSeriesLabelVisible(series) && getIntProperty("valueLabelAngle") != 0) {
            invalidateLabels();
        }
        labelSizeCache.clear();
        ChartCanvas.this.refresh();
    }

    public LabeledValue[] getSeriesSamples(int series) {
        return ChartCanvas.this.data.getSeriesSamples(series);
    }

    /**
     * Changes one sample. Unlike the whole-series setters, this leaves labelSizeCache as it is.
     */
    public void setSample(int series, int point, LabeledValue value) {
        ChartCanvas.this.data.setSample(series, point, value);
        dirty = true;
        layoutDirty = true;
        if (isSeriesLabelVisible(series) && getIntProperty("valueLabelAngle") != 0) {
            invalidateLabels();
        }
        ChartCanvas.this.refresh();
    }

    public LabeledValue getSample(int series, int point) {
        return ChartCanvas.this.data.getSample(series, point);
    }

    public LabeledValue findSample(Object id) {
        return ChartCanvas.this.data.findSample(id);
    }

    /**
     * Same flow as setSeriesSamples, taking plain values.
     */
    public void setSeriesValues(int series, double[] values) {
        ChartCanvas.this.data.setSeriesValues(series, values);
        dirty = true;
        layoutDirty = true;
        if (isSeriesLabelVisible(series) && getIntProperty("valueLabelAngle") != 0) {
            invalidateLabels();
        }
        labelSizeCache.clear();
        ChartCanvas.this.refresh();
    }

    public double[] getSeriesValues(int series) {
        return ChartCanvas.this.data.getSeriesValues(series);
    }

    /**
     * Single-value form. It marks labels for re-measurement only under the same angle condition,
     * and it leaves the size cache as it is.
     */
    public void setValue(int series, int x, double value) {
        ChartCanvas.this.data.setValue(series, x, value);
        dirty = true;
        layoutDirty = true;
        if (isSeriesLabelVisible(series) && getIntProperty("valueLabelAngle") != 0) {
            invalidateLabels();
        }
        ChartCanvas.this.refresh();
    }

    public double getValue(int series, int x) {
        return ChartCanvas.this.data.getValue(series, x);
    }

    /**
     * Appends through the model and returns the index it used. The window grows so that it covers
     * the new position. Example: with window [0, 10], pos 12 sets window[1] to 13.
     */
    public int addValue(int series, double value, boolean shift) {
        int oldSize = getSampleCount();
        int pos = ChartCanvas.this.data.addValue(series, value, shift);
        if (pos >= window[0] + window[1]) {
            window[1] = pos - window[0] + 1;
        }
        // Arrays are resized only when shifting produced a position past the old sample count.
        if (shift && pos >= oldSize) {
            ChartCanvas.this.resizeArrays();
        }
        dirty = true;
        layoutDirty = true;
        if (isSeriesLabelVisible(series) && getIntProperty("valueLabelAngle") != 0) {
            invalidateLabels();
        }
        ChartCanvas.this.refresh();
        return pos;
    }

    /**
     * Arrays are always resized, because the model may have gained a sample.
     */
    public int addSample(int series, LabeledValue value, boolean shift) {
        int pos = ChartCanvas.this.data.addSample(series, value, shift);
        resizeArrays();
        dirty = true;
        layoutDirty = true;
        if (isSeriesLabelVisible(series) && getIntProperty("valueLabelAngle") != 0) {
            invalidateLabels();
        }
        ChartCanvas.this.refresh();
        return pos;
    }

    /**
     * Adds a series through the model, then resizes the per-series arrays to the new count.
     */
    public int addSeries(String id, boolean shift) {
        int pos = ChartCanvas.this.data.addSeries(id, shift);
        ChartCanvas.this.resizeArrays();
        dirty = true;
        layoutDirty = true;
        ChartCanvas.this.labelsDirty = true;
        ChartCanvas.this.refresh();
        return pos;
    }

    /**
     * Replaces every sample label. Angled sample or bar labels are invalidated only while
     * labelsEnabled is true.
     */
    public void setSampleLabels(String[] labels) {
        ChartCanvas.this.data.setSampleLabels(labels);
        dirty = true;
        labelsDirty = true;
        layoutDirty = true;
        if (labelsEnabled
            && (getIntProperty("sampleLabelAngle") != 0 || getIntProperty("barLabelAngle") != 0)) {
            invalidateLabels();
        }
        labelSizeCache.clear();
        refresh();
    }

    public String[] getSampleLabels() {
        return ChartCanvas.this.data.getSampleLabels();
    }

    /**
     * The old label must be read before the model changes, because it forms the cache keys removed
     * below.
     */
    public void setSampleLabel(int i, String l) {
        String oldLabel = getSampleLabel(i);
        data.setSampleLabel(i, l);
        dirty = true;
        labelsDirty = true;
        layoutDirty = true;
        if (labelsEnabled
            && (getIntProperty("sampleLabelAngle") != 0 || getIntProperty("barLabelAngle") != 0)) {
            invalidateLabels();
        }
        if (oldLabel != null) {
            // Cache keys are the label's hash plus the font's hash, added as ints and then boxed.
            // Entries for both the sample label font and the bar label font are dropped.
            Long key =
                new Long(oldLabel.hashCode()
                    + getFontProperty("sampleLabelFont").hashCode());
            labelSizeCache.remove(key);
            key =
                new Long(oldLabel.hashCode()
                    + getFontProperty("barLabelFont").hashCode());
            labelSizeCache.remove(key);
        }
        refresh();
    }

    public String getSampleLabel(int i) {
        return data.getSampleLabel(i);
    }

    /**
     * Negative indexes are rejected. An index past the end grows the array to index + 1 and copies
     * the old colors. Example: length 5 with i 7 gives a new length of 8.
     */
    public void setSampleColor(int i, java.awt.Color c) {
        if (i < 0) {
            throw new IllegalArgumentException("Invalid sample index: " + i);
        }
        if (i >= sampleColors.length) {
            java.awt.Color[] nc = new java.awt.Color[i + 1];
            System.arraycopy(sampleColors,
                0,
                nc,
                0,
                sampleColors.length);
            sampleColors = nc;
        }
        sampleColors[i] = c;
        refresh();
        // With a single series the legend lists samples, so the legend item color follows the
        // sample color.
        if (getSeriesCount() == 1) {
            legend.setItemColor(i, c);
        }
    }

    /**
     * Returns null for an index outside the array rather than throwing.
     */
    public java.awt.Color getSampleColor(int i) {
        if (sampleColors != null && i >= 0 && i < sampleColors.length) {
            return sampleColors[i];
        } else {
            return null;
        }
    }

    // visual properties

    public void setChartBackground(java.awt.Color c) {
        // Compares references, so an equal but distinct Color object still triggers a refresh.
        if (c != background) {
            background = c;
            dirty = true;
            refresh();
        }
    }

    public java.awt.Color getChartBackground() {
        return background;
    }

    /**
     * Only a real change of state marks the chart dirty and refreshes.
     */
    public void setLabelsEnabled(boolean state) {
        if (labelsEnabled != state) {
            labelsEnabled = state;
            dirty = true;
            labelsDirty = true;
            layoutDirty = true;
            refresh();
        }
    }

    public boolean isLabelsEnabled() {
        return labelsEnabled;
    }

    /**
     * Style 5 survives only in pie charts. Elsewhere it becomes STYLE_1. Setting the current style
     * again does nothing.
     */
    public void setBarLabelStyle(int style) {
        if (style == VALUE_STYLE_5 && !chartType.equals("pie")) {
            style = STYLE_1;
        }
        if (barLabelStyle != style) {
            barLabelStyle = style;
            dirty = true;
            labelsDirty = true;
            layoutDirty = true;
            refresh();
        }
    }

    public int getBarLabelStyle() {
        return barLabelStyle;
    }

    /** series visual properties */

    public void setSeriesNames(String[] names) {
        // Series names live in the model. Legend labels, if set, take precedence over them in
        // getCategoryLabels and selectItem.
        ChartCanvas.this.data.setSeriesNames(names);
        dirty = true;
        labelsDirty = true;
        layoutDirty = true;
        refresh();
    }

    public String[] getSeriesNames() {
        return ChartCanvas.this.data.getSeriesNames();
    }

    public void setSeriesName(int series, String name) {
        ChartCanvas.this.data.setSeriesName(series, name);
        dirty = true;
        labelsDirty = true;
        layoutDirty = true;
        refresh();
    }

    public String getSeriesName(int series) {
        return ChartCanvas.this.data.getSeriesName(series);
    }

    /**
     * An out-of-range index surfaces as IllegalArgumentException. The legend color is updated
     * whenever there are several series, even when the stored color did not change.
     */
    public void setSeriesColor(int series, java.awt.Color c) {
        try {
            if (seriesColors[series] != c) {
                seriesColors[series] = c;
                dirty = true;
                refresh();
            }
        }
        catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid series index: "
                + series);
        }
        if (getSeriesCount() > 1) {
            legend.setItemColor(series, c);
        }
    }

    public java.awt.Color getSeriesColor(int series) {
        try {
            return seriesColors[series];
        }
        catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid series index: "
                + series);
        }
    }

    /** chart sample visual properties */

    public void setSampleLabelsEnabled(boolean state) {
        // Controls the series-name part of labels built by buildLabel.
        if (sampleLabelsEnabled != state) {
            sampleLabelsEnabled = state;
            dirty = true;
            labelsDirty = true;
            layoutDirty = true;
            refresh();
        }
    }

    public boolean isSampleLabelsEnabled() {
        return sampleLabelsEnabled;
    }

    /**
     * Same style-5 rule as setBarLabelStyle.
     */
    public void setSampleLabelStyle(int style) {
        if (style == VALUE_STYLE_5 && !chartType.equals("pie")) {
            style = STYLE_1;
        }
        if (sampleLabelStyle != style) {
            sampleLabelStyle = style;
            dirty = true;
            labelsDirty = true;
            layoutDirty = true;
            refresh();
        }
    }

    public int getSampleLabelStyle() {
        return sampleLabelStyle;
    }

    /**
     * Picks labels in this order: legend item labels, then sample labels for a single series, then
     * series names. resizeArrays sizes highlighted from this result.
     */
    public String[] getCategoryLabels() {
        String[] legendLabels = legend.getItemLabels();
        if (legendLabels != null) {
            return legendLabels;
        }
        if (getSeriesCount() == 1) {
            return getSampleLabels();
        }
        return getSeriesNames();
    }

    /**
     * Uses the legend's color for item i when one is set, otherwise the palette color for i.
     */
    public java.awt.Color getEffectiveColor(int i) {
        java.awt.Color[] colors = legend.getItemColors();
        if (colors != null && i >= 0 && i < colors.length
            && colors[i] != null) {
            return colors[i];
        }
        else {
            return getPaletteColor(i);
        }
    }

    /**
     * Number of range axes, which equals the axis object's size.
     */
    public int getRangeAxisCount() {
        return axis.size();
    }

    /* axis values */

    public void setAxisValue(int pos, double v) {
        // Sets the axis maximum at pos, then re-lays out.
        axis.setMaxValue(pos, v);
        dirty = true;
        layoutDirty = true;
        refresh();
    }

    public double getAxisValue(int pos) {
        return axis.getMaxValue(pos);
    }

    /**
     * Forwards to setAxisStartAt for axis 0.
     */
    public void setAxisStart(double v) {
        setAxisStartAt(0, v);
    }

    /**
     * Forwards to axis.setAutoMaxAt. Like setAxisRangeAt, setAxisStepAt and setAxisScaleAt, it
     * sets no dirty flag and does not call refresh.
     */
    void setAxisStartAt(int level, double v) {
        axis.setAutoMaxAt(level, v);
    }

    public void setAxisRange(double start, double step) {
        setAxisRangeAt(0, start, step);
    }

    /**
     * Forwards start and step to axis.setMaxRoundedAt.
     */
    public void setAxisRangeAt(int level, double start, double step) {
        axis.setMaxRoundedAt(level, start, step);
    }

    /**
     * Sets the axis minimum for this level and re-lays out.
     */
    public void setAxisEndAt(int level, double v) {
        axis.setMinValue(level, v);
        dirty = true;
        layoutDirty = true;
        refresh();
    }

    public double getAxisEndAt(int level) {
        return axis.getMinValue(level);
    }

    /**
     * Forwards to setAxisStepAt for axis 0, which calls axis.setAutoMinAt.
     */
    public void setAxisEnd(double v) {
        setAxisStepAt(0, v);
    }

    void setAxisStepAt(int level, double v) {
        axis.setAutoMinAt(level, v);
    }

    public void setAxisStep(double start, double step) {
        setAxisScaleAt(0, start, step);
    }

    /**
     * Forwards start and step to axis.setMinRoundedAt.
     */
    public void setAxisScaleAt(int level, double start, double step) {
        axis.setMinRoundedAt(level, start, step);
    }

    /**
     * Upper bound for this level. The layout is redone.
     */
    public void setAxisTickAt(int level, double high) {
        axis.setUpperBound(level, high);
        dirty = true;
        layoutDirty = true;
        refresh();
    }

    public double getAxisTickAt(int level) {
        return axis.getUpperBound(level);
    }

    /**
     * Lower bound for this level. The layout is redone.
     */
    public void setAxisOffsetAt(int level, double low) {
        axis.setLowerBound(level, low);
        dirty = true;
        layoutDirty = true;
        refresh();
    }

    public double getAxisOffsetAt(int level) {
        return axis.getLowerBound(level);
    }

    /**
     * Stores the value through axis.setScaleValue for this level.
     */
    public void setAxisPaddingAt(int level, double step) {
        axis.setScaleValue(level, step);
        dirty = true;
        layoutDirty = true;
        refresh();
    }

    public double getAxisPaddingAt(int level) {
        return axis.getScaleValue(level);
    }

    /**
     * Visibility changes label extents, so labels and layout are both marked dirty.
     */
    public void setAxisFlagAt(int level, boolean flag) {
        axis.setVisible(level, flag);
        dirty = true;
        labelsDirty = true;
        layoutDirty = true;
        refresh();
    }

    public boolean isAxisFlagAt(int level) {
        return axis.isVisible(level);
    }

    /**
     * Stores the label position for this level.
     */
    public void setAxisCountAt(int level, int pos) {
        axis.setLabelPosition(level, pos);
        dirty = true;
        labelsDirty = true;
        layoutDirty = true;
        refresh();
    }

    public int getAxisCountAt(int level) {
        return axis.getLabelPosition(level);
    }

    /**
     * A null color is replaced by the default label color before it reaches the axis.
     */
    public void setAxisColorAt(int level, java.awt.Color color) {
        java.awt.Color c = color != null ? color : getDefaultLabelColor();
        axis.setColorAt(level, c);
        dirty = true;
        refresh();
    }

    public java.awt.Color getAxisColorAt(int level) {
        return axis.getColorAt(level);
    }

    /**
     * Sets the decimals for this level. getAxisLevelAt reads back the axis's computed decimals
     * rather than this stored value.
     */
    public void setAxisLevelAt(int level, int decimals) {
        axis.setDecimalsAt(level, decimals);
        dirty = true;
        labelsDirty = true;
        layoutDirty = true;
        refresh();
    }

    public int getAxisLevelAt(int level) {
        return axis.computeDecimals(level);
    }

    /** bar properties */

    public void setSeriesAxis(int series, int axisIndex) {
        // Axes for unknown series are ignored, and negative axis indexes become 0.
        if (series >= 0 && series < getSeriesCount()) {
            seriesAxes[series] = Math.max(0, axisIndex);
        }
    }

    /**
     * Returns 0 for an unknown series. An axis index at or above the range axis count is capped at
     * count - 1. Example: count 5 and index 7 give 4.
     */
    public int getSeriesAxis(int series) {
        if (series >= 0 && series < getSeriesCount()
            && series < seriesAxes.length) {
            return seriesAxes[series] < getRangeAxisCount()
                ? seriesAxes[series]
                : getRangeAxisCount() - 1;
        }
        else {
            return 0;
        }
    }

    /** axis properties */

    public void setScrollBarVisible(boolean state) {
        // Drives the axis inverted flag.
        axis.setInverted(state);
        dirty = true;
        refresh();
    }

    public boolean isScrollBarVisible() {
        return axis.isInverted();
    }

    /**
     * Stores the maximum tick count for the axis.
     */
    public void setAxisCount(int levels) {
        axis.setMaxTicks(levels);
        dirty = true;
        refresh();
    }

    public int getAxisCount() {
        return axis.getMaxTicks();
    }

    /**
     * Passes -1 for both bounds.
     */
    public void setAxisAutoRange(boolean state) {
        setAxisAutoRangeBounds(state, -1, -1);
    }

    /**
     * Hands the flag and both bounds to axis.updateTicksWith, then repaints.
     */
    public void setAxisAutoRangeBounds(
        boolean b,
        double lowEnd,
        double highEnd) {
        axis.updateTicksWith(b, lowEnd, highEnd);
        dirty = true;
        refresh();
    }

    public boolean isAxisAutoRange() {
        return axis.hasTicks();
    }

    /**
     * The array goes to axis.setGridLines.
     */
    public void setAxisValues(double[] values) {
        axis.setGridLines(values);
        dirty = true;
        refresh();
    }

    public double[] getAxisValues() {
        return axis.getGridLines();
    }

    public void setAxisValueAt(int i, double v) {
        axis.setGridLine(i, v);
        dirty = true;
        refresh();
    }

    public double getAxisValueAt(int i) {
        return axis.getGridLine(i);
    }

    public void setAxisBounds(double min, double max) {
        axis.setRange(min, max);
        dirty = true;
        refresh();
    }

    public void setAxisColor(java.awt.Color c) {
        axis.setLineColor(c);
        dirty = true;
        refresh();
    }

    /**
     * Fills all grid line colors with c, while setAxisColor sets the axis line color.
     */
    public void setAxisLineColor(java.awt.Color c) {
        axis.fillGridColors(c);
        dirty = true;
        refresh();
    }

    public void setAxisColors(java.awt.Color[] colors) {
        axis.setGridColors(colors);
        dirty = true;
        refresh();
    }

    public java.awt.Color[] getAxisColors() {
        return axis.getGridColors();
    }

    public void setAxisLineColorAt(int index, java.awt.Color color) {
        axis.setGridColorAt(index, color);
        dirty = true;
        refresh();
    }

    public java.awt.Color getAxisLineColorAt(int index) {
        return axis.getGridColorAt(index);
    }

    public void setAxisTextColor(java.awt.Color c) {
        axis.setColor(c);
        dirty = true;
        refresh();
    }

    public java.awt.Color getAxisTextColor() {
        return axis.getColor();
    }

    /**
     * Grid visibility also affects labels and layout.
     */
    public void setAxisVisibleAt(int pos, boolean state) {
        axis.setGridVisible(pos, state);
        dirty = true;
        labelsDirty = true;
        layoutDirty = true;
        refresh();
    }

    public boolean isAxisVisibleAt(int pos) {
        return axis.isGridVisible(pos);
    }

    /**
     * Uses axis level 0.
     */
    public void addSeriesWithColor(
        String name,
        double value,
        java.awt.Color color,
        int index) {
        addSeriesWithColorAt(name, value, color, index, 0);
    }

    public void addSeriesWithColorAt(
        String name,
        double value,
        java.awt.Color color,
        int index,
        int level) {
        // The axis stores a named series value with its color, index and level.
        axis.setSeries(name, value, color, index, level);
        dirty = true;
        labelsDirty = true;
        layoutDirty = true;
        refresh();
    }

    /**
     * Axis-formatted label for the named series value.
     */
    String getAxisLabel(String chars) {
        return axis.formatSeriesLabel(chars);
    }

    public double getAxisParam(String chars) {
        return axis.getSeriesValue(chars);
    }

    /**
     * Direction changes move labels, so everything is recomputed.
     */
    public void setAxisFrameAt(int pos) {
        axis.setDirection(pos);
        dirty = true;
        labelsDirty = true;
        layoutDirty = true;
        refresh();
    }

    public int getAxisFrame() {
        return axis.getDirection();
    }

    /**
     * Sets the axis locked flag for this level.
     */
    public void setRangeBarVisibleAt(int level, boolean state) {
        axis.setLocked(level, state);
        dirty = true;
        labelsDirty = true;
        layoutDirty = true;
        refresh();
    }

    public boolean isRangeBarVisibleAt(int level) {
        return axis.isLocked(level);
    }

    /**
     * Sets the scale mode only. No dirty flags are raised and no refresh follows.
     */
    public void clearAxisAt(int mode) {
        axis.setScaleMode(mode);
    }

    public int getAxisMode() {
        return axis.getScaleMode();
    }

    int getAxisModeAt(int level) {
        return axis.labelPositionAt(level);
    }

    /**
     * Links level to another axis index. No refresh follows.
     */
    public void setAxisModeAt(int level, int linked) {
        axis.linkAxis(level, linked);
    }

    public int getAxisLengthAt(int level) {
        return axis.getLinkedAxis(level);
    }

    /**
     * Switches the axis to or from logarithmic scaling.
     */
    public void setAxisGridded(boolean gridded) {
        axis.setLogarithmic(gridded);
        dirty = true;
        labelsDirty = true;
        layoutDirty = true;
        refresh();
    }

    public boolean isAxisGridded() {
        return axis.isLogarithmic();
    }

    // structural properties

    public void setSeriesCount(int count) {
        // Has no effect when the count is unchanged. resizeArrays must follow the model change so
        // that the per-series arrays match the new count.
        if (count != getSeriesCount()) {
            ChartCanvas.this.data.setSeriesCount(count);
            ChartCanvas.this.resizeArrays();
            dirty = true;
            layoutDirty = true;
            labelsDirty = true;
            ChartCanvas.this.refresh();
        }
    }

    public int getSeriesCount() {
        return ChartCanvas.this.data.getSeriesCount();
    }

    public void setSampleCount(int count) {
        // A real change also resets the visible window to the full new range, [0, count].
        if (count != getSampleCount()) {
            ChartCanvas.this.data.setSampleCount(count);
            resizeArrays();
            window[0] = 0;
            window[1] = count;
            dirty = true;
            layoutDirty = true;
            labelsDirty = true;
            ChartCanvas.this.refresh();
        }
    }

    public int getSampleCount() {
        return ChartCanvas.this.data.getSampleCount();
    }

    /**
     * True for a series index at or above the count, for null values, or when every value is NaN.
     * A single non-NaN value makes it false.
     */
    public boolean isEmptySeries(int series) {
        if (series >= getSeriesCount()) {
            return true;
        }
        double[] v = getSeriesValues(series);
        if (v == null) {
            return true;
        }
        for (int i = 0; i < v.length; i++) {
            if (!new Double(v[i]).isNaN()) {
                return false;
            }
        }
        return true;
    }

    public double getMaximumValue(int series) {
        return ChartCanvas.this.data.getMaximumValue(series);
    }

    /**
     * Only series on the clamped axis index are included, along with matching
     * series of non-pie ChartCanvas overlays. total starts at 0, so the result is never negative.
     */
    protected double getMaxStackedValue(int axisIndex) {
        // An index at or above the axis count gives s equal to the count, a value getSeriesAxis
        // never returns. No series then matches, and the result stays 0.
        int s = Math.min(getRangeAxisCount(), Math.max(0, axisIndex));
        int count = getSeriesCount();
        double total = 0;
        for (int i = 0; i < count; i++) {
            if (getSeriesAxis(i) == s) {
                // Keeps the largest per-series maximum rather than summing.
                total = Math.max(getMaximumValue(i), total);
            }
        }
        ChartCanvas overlay;
        for (int i = 0; i < overlayCharts.size(); i++) {
            // Overlays that are not ChartCanvas, and pie overlays, do not count toward the range.
            if (overlayCharts.elementAt(i) instanceof ChartCanvas) {
                overlay = (ChartCanvas) overlayCharts.elementAt(i);
                if (overlay != null && !overlay.chartType.equals("pie")) {
                    for (int j = 0; j < overlay.getSeriesCount(); j++) {
                        if (overlay.getSeriesAxis(j) == s) {
                            total = Math.max(overlay.getMaximumValue(j), total);
                        }
                    }
                }
            }
        }
        return total;
    }

    public double getMinimumValue(int pos) {
        return ChartCanvas.this.data.getMinimumValue(pos);
    }

    /**
     * Mirrors getMaxStackedValue with minimums. Since total starts at 0, the result is never
     * positive. Example: series minimums of 3 and -2 give -2, while minimums of 3 and 5 give 0.
     */
    protected double getMinStackedValue(int axisIndex) {
        int s = Math.min(getRangeAxisCount(), Math.max(0, axisIndex));
        int count = getSeriesCount();
        double total = 0;
        for (int i = 0; i < count; i++) {
            if (getSeriesAxis(i) == s) {
                total = Math.min(getMinimumValue(i), total);
            }
        }
        ChartCanvas overlay;
        for (int i = 0; i < overlayCharts.size(); i++) {
            if (overlayCharts.elementAt(i) instanceof ChartCanvas) {
                overlay = (ChartCanvas) overlayCharts.elementAt(i);
                if (overlay != null && !overlay.chartType.equals("pie")) {
                    for (int j = 0; j < overlay.getSeriesCount(); j++) {
                        if (overlay.getSeriesAxis(j) == s) {
                            total = Math.min(overlay.getMinimumValue(j), total);
                        }
                    }
                }
            }
        }
        return total;
    }

    /**
     * False when there is no model.
     */
    public boolean hasData(long time) {
        if (data != null) {
            return data.hasData(time);
        }
        else {
            return false;
        }
    }

    // selections

    public void selectSample(int series, int pos) {
        // Selects with item events enabled.
        selectAt(series, pos, true);
    }

    /**
     * Clamps the window to the sample count. Example: with size 100, from 90 and step 20, start is
     * 90 and steps becomes min(10, 20) = 10, so the window is [90, 10]. With clear set, zoomLow is
     * 0.9 and zoomHigh is 0. A negative step selects the whole range.
     */
    public void setSelection(int from, int step, boolean clear) {
        int size = getSampleCount();
        if (step < 0) {
            step = size;
        }
        int start = Math.min(size - 1, Math.max(0, from));
        int steps = Math.min(size - start, Math.max(1, step));

        // Pulls start back so that start + steps never passes size.
        start = Math.min(size - steps, start);
        window[0] = start;
        window[1] = steps;
        // With fitToData the zoom is anchored at the end. Example: size 100 with 10 steps gives
        // zoomLow 0.9 and zoomHigh 0.
        if (fitToData) {
            int max = 0;
            int series = getSeriesCount();
            for (int i = 0; i < series; i++) {
                LabeledValue[] v = getSeriesSamples(i);
                if (v != null) {
                    for (int j = v.length - 1; j >= 0; j--) {
                        if (v[j] != null && v[j].hasValue()) {
                            max = Math.max(max, j);
                            break;
                        }
                    }
                }
            }
            this.zoomPanel.zoomLow = (double) (size - steps) / size;
            this.zoomPanel.zoomHigh = 0d;
        }
        else if (clear) {
            this.zoomPanel.zoomLow = (double) start / size;
            this.zoomPanel.zoomHigh = (double) (size - steps - start) / size;
        }
        dirty = true;
        layoutDirty = true;
        refresh();
    }

    /**
     * Returns the live array, so writes by the caller change this chart's window.
     */
    public int[] getRange() {
        return window;
    }

    /**
     * When the series count changes, all five per-series arrays are rebuilt at the new length and
     * their leading entries are copied. Example: 4 colors with a count of 2 keeps the first two.
     * New slots start as null, 0 or false.
     */
    protected void resizeArrays() {
        int seriesCount = ChartCanvas.this.data.getSeriesCount();
        if (seriesCount != seriesColors.length) {
            java.awt.Color[] nc = new java.awt.Color[seriesCount];
            int min = Math.min(seriesCount, seriesColors.length);
            System.arraycopy(seriesColors, 0, nc, 0, min);
            seriesColors = nc;
            int[] ni = new int[seriesCount];
            System.arraycopy(seriesAxes,
                0,
                ni,
                0,
                Math.min(seriesAxes.length, ni.length));
            seriesAxes = ni;
            int[] nd = new int[seriesCount];
            System.arraycopy(fractionDigits,
                0,
                nd,
                0,
                Math.min(fractionDigits.length, nd.length));
            fractionDigits = nd;
            boolean[] no = new boolean[seriesCount];
            System.arraycopy(seriesLabelVisible,
                0,
                no,
                0,
                Math.min(seriesLabelVisible.length, no.length));
            seriesLabelVisible = no;
            java.awt.Color[] ra = new java.awt.Color[seriesCount];
            min = Math.min(seriesCount, seriesBorderColors.length);
            System.arraycopy(seriesBorderColors, 0, ra, 0, min);
            seriesBorderColors = ra;
        }
        // Checked separately because its length can differ from the other per-series arrays.
        if (numberFormats.length != seriesCount) {
            java.text.NumberFormat[] formats = new java.text.NumberFormat[seriesCount];
            int min =
                Math.min(seriesCount, numberFormats.length);
            System.arraycopy(numberFormats, 0, formats, 0, min);
            numberFormats = formats;
        }
        // highlighted follows the category label count. That count is per sample for one series
        // and per series otherwise, unless legend labels override it.
        String[] cat = getCategoryLabels();
        if (highlighted.length != cat.length) {
            boolean[] hl = new boolean[cat.length];
            System.arraycopy(highlighted,
                0,
                hl,
                0,
                Math.min(highlighted.length, hl.length));
            highlighted = hl;
        }
        int sampleCount = data.getSampleCount();
        if (sampleCount != sampleColors.length) {
            java.awt.Color[] nc = new java.awt.Color[sampleCount];
            int min = Math.min(sampleCount, sampleColors.length);
            System.arraycopy(sampleColors, 0, nc, 0, min);
            sampleColors = nc;
        }
    }

    /**
     * Series -1 applies the digits to every series. Other out-of-range indexes change nothing but
     * still refresh. A value of -1 means axis-computed decimals.
     */
    public void setFractionDigits(int series, int digits) {
        if (series == -1) {
            for (int i = 0; i < fractionDigits.length; i++) {
                fractionDigits[i] = digits;
            }
        }
        else if (series >= 0 && series < fractionDigits.length) {
            fractionDigits[series] = digits;
        }
        // With series -1, this checks whether any series shows value labels.
        if (isSeriesLabelVisible(series) && getIntProperty("valueLabelAngle") != 0) {
            invalidateLabels();
        }
        dirty = true;
        labelsDirty = true;
        layoutDirty = true;
        refresh();
    }

    /**
     * An unknown series gives 0 digits. A stored -1 is resolved by the axis. Example: -1 stored
     * for series 2 returns axis.computeDecimals(2).
     */
    public int getFractionDigits(int series) {
        int digits = 0;
        if (series >= 0 && series < fractionDigits.length) {
            digits = fractionDigits[series];
        }
        if (digits == -1) {
            return axis.computeDecimals(series);
        }
        else {
            return digits;
        }
    }

    public void setAllSeriesLabels(boolean state) {
        setSeriesLabelVisible(-1, state);
    }

    /**
     * Index -1 sets every series. Other out-of-range indexes are ignored, but the chart still
     * refreshes.
     */
    public void setSeriesLabelVisible(int index, boolean state) {
        if (index >= 0 && index < seriesLabelVisible.length) {
            seriesLabelVisible[index] = state;
        }
        else if (index == -1) {
            for (int i = 0; i < seriesLabelVisible.length; i++) {
                seriesLabelVisible[i] = state;
            }
        }
        dirty = true;
        labelsDirty = true;
        layoutDirty = true;
        refresh();
    }

    public boolean hasVisibleLabels() {
        return isSeriesLabelVisible(-1);
    }

    /**
     * With -1 this answers whether any series shows value labels. Other out-of-range indexes give
     * false.
     */
    public boolean isSeriesLabelVisible(int index) {
        if (index >= 0 && index < seriesLabelVisible.length) {
            return seriesLabelVisible[index];
        }
        else if (index == -1) {
            for (int i = 0; i < seriesLabelVisible.length; i++) {
                if (seriesLabelVisible[i]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same index handling and reference comparison as setSeriesColor, without the legend update.
     */
    public void setSeriesBorderColor(int series, java.awt.Color c) {
        try {
            if (seriesBorderColors[series] != c) {
                seriesBorderColors[series] = c;
                dirty = true;
                refresh();
            }
        }
        catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid series index: "
                + series);
        }
    }

    public java.awt.Color getSeriesBorderColor(int series) {
        try {
            return seriesBorderColors[series];
        }
        catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid series index: "
                + series);
        }
    }

    public void setValueLabelStyle(int style) {
        if (style == VALUE_STYLE_5 && !chartType.equals("pie")) {
            style = STYLE_1;
        }
        // VALUE_STYLE_2, and any value outside 0 to 5, throws. Valid styles refresh only on a
        // change.
        switch (style) {
            case VALUE_STYLE_0 :
            case VALUE_STYLE_1 :
            case VALUE_STYLE_3 :
            case VALUE_STYLE_4 :
            case VALUE_STYLE_5 :
                if (style != valueLabelStyle) {
                    valueLabelStyle = style;
                    dirty = true;
                    labelsDirty = true;
                    layoutDirty = true;
                    refresh();
                }
                break;
            default :
                throw new IllegalArgumentException("Invalid valueLabelStyle: "
                    + style);
        }
    }

    public int getValueLabelStyle() {
        return valueLabelStyle;
    }

    /**
     * Writes the renderer's hover fields directly and only repaints. No dirty flags are raised.
     */
    public void setHoverPosition(int series, int pos) {
        renderer.hoverPoint = pos;
        renderer.hoverSeries = series;
        repaint();
    }

    public void setBarGap(int gap) {
        // Accepts -1 up to Short.MAX_VALUE - 1 and silently ignores other values. Only a
        // non-negative gap moves barOffset. Example: gap 4 gives an offset of (4, -4), while -1 is
        // stored and leaves the offset unchanged.
        if (gap >= -1 && gap < Short.MAX_VALUE) {
            this.barGap = gap;
            if (gap >= 0) {
                barOffset.x = this.barGap;
                barOffset.y = -this.barGap;
            }
            dirty = true;
            labelsDirty = true;
            layoutDirty = true;
            refresh();
        }
    }

    public int getBarGap() {
        return this.barGap;
    }

    // palette
    private java.awt.Color[] palette;

    /**
     * A given array is kept as passed. Null installs a copy of the defaults, so setPaletteColor
     * never writes into Chart.defaultColors.
     */
    public void setPalette(java.awt.Color[] palette) {
        if (palette != null) {
            this.palette = palette;
        }
        else {
            this.palette = new java.awt.Color[Chart.defaultColors.length];
            System.arraycopy(Chart.defaultColors,
                0,
                this.palette,
                0,
                this.palette.length);
        }
        dirty = true;
        refresh();
    }

    public java.awt.Color[] getPalette() {
        return palette;
    }

    /**
     * The index wraps around the palette length. Example: with 8 colors, i 10 writes slot 2.
     */
    public void setPaletteColor(int i, java.awt.Color c) {
        if (i < 0) {
            throw new IllegalArgumentException("Negativ index");
        }
        this.palette[i % this.palette.length] = c;
        dirty = true;
        refresh();
    }

    /**
     * Tries the default color, then the palette slot, wrapping in each case. Example: with a
     * 4-color palette and i 6, slot 2 is used. If that slot is null, defaultColors[6 % 4] is used
     * instead.
     */
    public java.awt.Color getPaletteColor(int i) {
        java.awt.Color c = Chart.defaultColors[i % Chart.defaultColors.length];
        if (this.palette != null && this.palette.length > 0) {
            c = this.palette[i % this.palette.length];
            if (c == null) {
                int dim = Math.min(this.palette.length, Chart.defaultColors.length);
                c = Chart.defaultColors[i % dim];
            }
        }
        return c;
    }

    /**
     * Fires item events and does not pass the overlays flag on as true.
     */
    public void selectAt(int series, int index, boolean select) {
        selectItem(series, index, select, false, true);
    }

    public void selectItemAt(int series, int index, boolean select, boolean fireEvents) {
        selectItem(series, index, select, false, fireEvents);
    }

    /**
     * Selects or deselects in this chart's data and in every ChartCanvas overlay. (-1, -1) drops
     * the current selection. (series, -1) selects a whole series as a LabeledValue of that kind.
     * (series, index) selects one sample. Item events fire only when fireEvents is true. Every
     * highlight flag is reset before the new one is set.
     */
    public void selectItem(
        int series,
        int index,
        boolean select,
        boolean overlays,
        boolean fireEvents) {
        ChartCanvas plot;
        // The model of this chart and of every ChartCanvas overlay gets the same selection call
        // before events are decided.
        data.setSelected(series, index, select, overlays);
        if (overlayCharts != null) {
            for (int i = 0, size = overlayCharts.size(); i < size; i++) {
                if (overlayCharts.elementAt(i) instanceof ChartCanvas) {
                    plot = (ChartCanvas) overlayCharts.elementAt(i);
                    if (plot != null) {
                        plot.data.setSelected(series, index, select, overlays);
                    }
                }
            }
        }
        // Cleared here, then set again below only for a successful selection.
        selectedSample = -1;
        selectedSeries = -1;
        for (int i = 0; i < highlighted.length; i++) {
            highlighted[i] = false;
        }
        // A clear with no current selection fires nothing.
        if (index == -1 && series == -1 && selection != null) {
            if (fireEvents) {
                fireItemEvent(this, ItemEvent.DESELECTED, selection);
            }
            selection = null;
        }
        else if (index == -1 && series >= 0) {
            // A whole series is represented by a LabeledValue with index -1 whose kind is the
            // series. A legend label is preferred over the series name.
            LabeledValue label = new LabeledValue(index);
            label.setKind(series);
            String[] seriesLabels = legend.getItemLabels();
            if (seriesLabels != null && series < seriesLabels.length && seriesLabels[series] != null) {
                label.setLabel(seriesLabels[series]);
            }
            else if (series >= 0 && series < getSeriesCount()) {
                label.setLabel(getSeriesName(series));
            }
            if (select) {
                selectedSeries = series;
                // The previous selection is reported as deselected only when its kind differs from
                // the new series.
                if (selection == null || label.getKind() != selection.getKind()) {
                    if (fireEvents && selection != null) {
                        fireItemEvent(this, ItemEvent.DESELECTED, selection);
                    }
                }
                if (fireEvents) {
                    fireItemEvent(this, ItemEvent.SELECTED, label);
                }
                selection = label;
            }
            else {
                if (fireEvents) {
                    fireItemEvent(this, ItemEvent.DESELECTED, label);
                }
                // Clears the remembered selection only when it is of the same kind.
                if (selection != null && label.getKind() == selection.getKind()) {
                    selection = null;
                }
            }
        }
        else if (index >= 0 && series >= 0) {
            LabeledValue v = null;
            ChartCanvas o = null;
            // The sample is looked up here first. o records which chart owns it and becomes the
            // event source.
            if (series < getSeriesCount() && index < getSampleCount()) {
                v = getSample(series, index);
                o = this;
            }
            if (v == null && overlayCharts != null) {
                // Overlays are searched from last to first until one has the sample. The overlay
                // is called with fireEvents false so it fires no events of its own, and it becomes the
                // source of the SELECTED event below. An IllegalArgumentException from an overlay
                // counts as "not found there".
                for (int i = overlayCharts.size() - 1; v == null
                    && i >= 0; i--) {
                    if (overlayCharts.elementAt(i) instanceof ChartCanvas) {
                        ChartCanvas pl =
                            (ChartCanvas) overlayCharts.elementAt(i);
                        if (pl != null) {
                            try {
                                if ((v = pl.getSample(series, index)) != null) {
                                    pl.selectItem(
                                        series,
                                        index,
                                        select,
                                        overlays,
                                        false);
                                    o = pl;
                                }
                            }
                            catch (IllegalArgumentException exc) {
                            }
                        }
                    }
                }
            }
            if (select) {
                selectedSample = index;
                selectedSeries = series;
                if (fireEvents) {
                    // Compared by reference, so reselecting the same sample fires no DESELECTED.
                    if (selection != null && v != selection) {
                        fireItemEvent(this, ItemEvent.DESELECTED, selection);
                    }
                }
                if (fireEvents) {
                    fireItemEvent(o, ItemEvent.SELECTED, v);
                }
                selection = v;
            }
            else {
                if (fireEvents) {
                    fireItemEvent(this, ItemEvent.DESELECTED, v);
                }
                if (v == selection) {
                    selection = null;
                }
            }
        }
        // Single-series charts highlight by sample index unless seriesHighlight is set. Otherwise
        // highlighting is by series. Example: selecting series 0, index 4 in a one-series chart
        // sets highlighted[4].
        if (getSeriesCount() <= 1 && !seriesHighlight) {
            if (index >= 0 && index < highlighted.length) {
                highlighted[index] = select;
            }
        }
        else if (series >= 0 && series < highlighted.length) {
            highlighted[series] = select;
        }
        // Whole-series selections and clears are repeated on each overlay with the same fireEvents
        // value, so overlays notify their own listeners.
        if (index == -1) {
            ChartCanvas pl;

            for (int i = 0; i < overlayCharts.size(); i++) {
                if (overlayCharts.elementAt(i) instanceof ChartCanvas) {
                    pl = (ChartCanvas) overlayCharts.elementAt(i);
                    if (pl != null) {
                        pl.selectItem(
                            series,
                            index,
                            select,
                            overlays,
                            fireEvents);
                    }
                }
            }
        }
        dirty = true;
        refresh();
    }

    public boolean isSelected(int series, int index) {
        return data.isSelected(series, index);
    }

    /**
     * Counts first, then fills the array, within this chart's series and sample counts. Returns
     * null rather than an empty array when nothing is selected.
     */
    public Object[] getSelectedObjects() {
        int seriesCount = getSeriesCount();
        int sampleCount = getSampleCount();
        int count = 0;
        for (int i = 0; i < seriesCount; i++) {
            for (int j = 0; j < sampleCount; j++) {
                if (isSelected(i, j)) {
                    count++;
                }
            }
        }
        if (count > 0) {
            Object[] result = new Object[count];
            int n = 0;
            for (int i = 0; i < seriesCount; i++) {
                for (int j = 0; j < sampleCount; j++) {
                    if (isSelected(i, j) && n < result.length) {
                        result[n++] = getSample(i, j);
                    }
                }
            }
            return result;
        }
        return null;
    }

    public int getSelectedSample() {
        return selectedSample;
    }

    public int getSelectedSeries() {
        return selectedSeries;
    }

    /**
     * Stores the format on the axis. formatValue reads the per-series formats from
     * setNumberFormatAt instead.
     */
    public void setNumberFormat(int series, java.text.NumberFormat format) {
        axis.setFormat(series, format);
        dirty = true;
        refresh();
    }

    public java.text.NumberFormat getNumberFormat(int series) {
        return axis.getFormat(series);
    }

    /**
     * Indexes outside the current series count are ignored.
     */
    public void setNumberFormatAt(int series, java.text.NumberFormat format) {
        if (series >= 0 && series < getSeriesCount()) {
            numberFormats[series] = format;
            dirty = true;
            refresh();
        }
    }

    public java.text.NumberFormat getNumberFormatAt(int series) {
        if (series >= 0 && series < getSeriesCount()) {
            return numberFormats[series];
        }
        else {
            return null;
        }
    }

    /**
     * The per-series format object is changed in place to the series' fraction digits before each
     * use. Null comes back only when formatting produced no buffer.
     */
    public String formatValue(int series, double value) {
        java.text.NumberFormat nf = getNumberFormatAt(series);
        int decimals = getFractionDigits(series);
        if (nf != null) {
            nf.setMaximumFractionDigits(decimals);
            nf.setMinimumFractionDigits(decimals);
            java.lang.StringBuffer v = nf.format(value, new java.lang.StringBuffer(), new java.text.FieldPosition(0));
            if (v != null) {
                return v.toString();
            }
        }
        else {
            return formatNumber(value, decimals);
        }
        return null;
    }

    /**
     * The axis formatter is tried first. The fallback uses the axis decimals for the index, but 0
     * decimals for a zero value.
     */
    public String formatSampleValue(int index, double value) {
        String label = axis.formatValue(index, value);
        if (label != null) {
            return label;
        }
        else {
            return formatNumber(value, value != 0
                ? getAxisLevelAt(index)
                : 0);
        }
    }

    /**
     * Sets the axis flag for this index. There is no refresh.
     */
    public void setAxisLabelVisible(int index, boolean show) {
        axis.setFlag(index, show);
    }

    public boolean isAxisLabelVisible(int index) {
        return axis.isFlag(index);
    }

    /**
     * Null is ignored. Adding the same listener twice makes it receive each event twice.
     */
    public void addItemListener(java.awt.event.ItemListener l) {
        if (l != null) {
            itemListeners.addElement(l);
        }
    }

    /**
     * Removes one occurrence of the listener.
     */
    public void removeItemListener(java.awt.event.ItemListener l) {
        if (l != null && itemListeners != null) {
            itemListeners.removeElement(l);
        }
    }

    /**
     * A null delim means ",". A null line gives an empty array. A line without the delimiter comes
     * back whole and untrimmed. Otherwise parts are trimmed, and an empty part becomes "".
     * Example: "a,b,,c" gives a, b, "" and c.
     */
    public static String[] splitString(String line, String delim) {
        if (delim == null) {
            delim = ",";
        }
        String[] result;
        if (line == null) {
            result = new String[0];
        }
        else if (line.indexOf(delim) == -1) {
            result = new String[]{line};
        }
        else {
            int length = line.length();
            int dlength = delim.length();
            int count = 1;
            int pos = 0;
            // The first pass counts fields. A delimiter at the very end adds one more field and
            // stops. Example: "a," counts 2 and yields "a" and "".
            while (pos >= 0) {
                if ((pos = line.indexOf(delim, pos)) == -1
                    || pos == length - dlength) {
                    if (pos == length - dlength) {
                        pos = -1;
                        count++;
                    }
                }
                else {
                    pos += dlength;
                    count++;
                }
            }
            result = new String[count];
            int index = 0;
            for (int i = 0; i < count; i++) {
                boolean add = false;
                // A field that starts with the delimiter is empty. The index skips past the
                // delimiter without searching.
                if (index < length
                    && line.charAt(index) == delim.charAt(0)) {
                    add = true;
                    for (int l = 1; l < dlength; l++) {
                        if (line.charAt(index + l)
                            != delim.charAt(l)) {
                            add = false;
                        }
                    }
                }
                if (add) {
                    result[i] = "";
                    index += dlength;
                }
                else {
                    // The search starts one character on, because a delimiter at index was already
                    // handled above. With no further delimiter, next is -1 and the rest of the
                    // line is taken.
                    int next = line.indexOf(delim, index + 1);
                    String part;
                    if (next > 0) {
                        part = line.substring(index, next);
                    }
                    else {
                        part = line.substring(index);
                    }
                    result[i] = trimLine(part);
                    index = next + dlength;
                }
            }
        }
        return result;
    }

    /**
     * Null stays null. Without a newline this is a plain trim.
     */
    static String trimLine(String in) {
        if (in == null) {
            return null;
        }
        if (in.indexOf("\n") == -1) {
            return in.trim();
        }
        // trims whitespace at both ends but keeps line breaks
        int len = in.length();
        int st = 0;
        // Strips characters up to and including a space from both ends, stopping at any '\n'.
        // Example: " a\n " becomes "a\n".
        while ((st < len)
            && (in.charAt(st) <= ' ' && in.charAt(st) != '\n')) {
            st++;
        }
        while ((st < len)
            && (in.charAt(len - 1) <= ' ' && in.charAt(len - 1) != '\n')) {
            len--;
        }
        return ((st > 0) || (len < in.length())) ? in.substring(st, len) : in;
    }

    /**
     * Returns the shared image cache table from ChartPart.
     */
    public static Hashtable getStyleTable() {
        return ChartPart.getImageCache();
    }

    /**
     * Polynomial hash with base 37 over the characters, where int overflow wraps around. Example:
     * "ab" gives 97 * 37 + 98 = 3687.
     */
    public static int hashString(String s) {
        int h = 0;
        int i = 0;
        int len = s.length();
        char[] cs = new char[len];
        s.getChars(0, len, cs, 0);
        while (len > 0) {
            h = h * 37 + cs[i++];
            len--;
        }
        return h;
    }

    /**
     * Label without an extra suffix.
     */
    protected String formatLabel(
        int series,
        int pos,
        boolean series_labels,
        int type) {
        return buildLabel(series, pos, type, series_labels, null);
    }

    /**
     * With a null extra this is the same as formatLabel.
     */
    protected String formatLabelWith(
        int series,
        int pos,
        int type,
        boolean series_labels,
        String extra) {
        if (extra != null) {
            return buildLabel(series, pos, type, series_labels, extra);
        }
        return formatLabel(series, pos, series_labels, type);
    }

    /**
     * Returns null when the sample is missing or has no value, and "" when the indexes are outside
     * the counts. Otherwise it joins series name, sample label and value, each included only when
     * its style equals type. Example with type STYLE_3 and all three shown: "Sales : Q1 : 12.5".
     */
    private String buildLabel(
        int series,
        int pos,
        int type,
        boolean series_labels,
        String extra) {
        if (getSample(series, pos) == null
            || !getSample(series, pos).hasValue()) {
            return null;
        }
        if (series < 0 || series >= getSeriesCount() || pos < 0
            || pos >= getSampleCount()) {
            return "";
        }

        boolean showSeries =
            series_labels && sampleLabelsEnabled && sampleLabelStyle == type;
        // Bar labels in VALUE_STYLE_4 are matched as STYLE_3.
        int bStyle = barLabelStyle;
        if (barLabelStyle == VALUE_STYLE_4) {
            bStyle = STYLE_3;
        }
        boolean showBar =
            ((chartType.equals("bar") && stackedLabels && type == STYLE_3)
                || labelsEnabled) && bStyle == type;
        boolean showValue = isSeriesLabelVisible(series)
            && valueLabelStyle == type;

        // STYLE_3 separates parts with " : ", and every other type uses ":".
        String sep = type == STYLE_3 ? " : " : ":";
        String label = "";

        if (showSeries) {
            String sl = getSeriesName(series);
            if (sl != null) {
                label += sl;
                // No separator follows a name ending in a line break, or a name with no sample
                // label after it.
                if (!sl.endsWith("\n") && showBar
                    && getSampleLabel(pos) != null) {
                    label += sep;
                }
            }
        }
        if (showBar && getSampleLabel(pos) != null) {
            label += getSampleLabel(pos);
        }
        if (showValue) {
            // A per-series prefix or postfix property, keyed with the series number, takes
            // precedence over the general one.
            String prefix =
                getStringProperty("valueLabelPrefix_" + series);
            if (prefix == null) {
                prefix = getStringProperty("valueLabelPrefix");
            }
            String postfix =
                getStringProperty("valueLabelPostfix_" + series);
            if (postfix == null) {
                postfix = getStringProperty("valueLabelPostfix");
            }
            if (label.length() > 0) {
                String vstr = formatValue(series, getValue(series, pos));
                if (prefix != null) {
                    vstr = prefix + vstr;
                }
                if (postfix != null) {
                    vstr += postfix;
                }
                // A part already split by a line break gets no separator.
                if (!label.endsWith("\n")
                    && !vstr.startsWith("\n")) {
                    label += sep + vstr;
                }
                else {
                    label += vstr;
                }
            }
            else {
                label = formatValue(series, getValue(series, pos));
                if (prefix != null) {
                    label = prefix + label;
                }
                if (postfix != null) {
                    label += postfix;
                }
            }
        }
        // extra is appended after " : " unless the label is empty or ends with a line break.
        if (extra != null) {
            if (!label.equals("") && !label.endsWith("\n")) {
                label += " : ";
            }
            label += extra;
        }
        return label;
    }

    protected void processEvent(java.awt.AWTEvent event) {
        if (event == null) {
            return;
        }

        // Bar offsets are refreshed from the gap on every event, which keeps them matched to
        // barGap before hit testing.
        if (barGap > -1) {
            barOffset.x = barGap;
            barOffset.y = -barGap;
        }
        int px = 0;
        int py = 0;
        // Events that are not mouse events keep the point (0, 0), which is still hit-tested below.
        if (event instanceof java.awt.event.MouseEvent) {
            px = ((java.awt.event.MouseEvent) event).getX();
            py = ((java.awt.event.MouseEvent) event).getY();
        }
        java.awt.Dimension size = getSize();
        if (event instanceof java.awt.event.MouseEvent) {
            // The cursor is reset to the default and the old one is remembered. Handlers may
            // change cursorType, and setCursor runs at the end only if it differs.
            previousCursor = cursorType;
            cursorType = ChartPart.defaultCursor;
            if (zoomPanel != null) {
                zoomPanel.handleScrollMouse(axis, event);
                zoomPanel.handleInsetMouse(axis, event);
            }
            if (legendView != null) {
                legendView.onMouseEvent(event);
            }
            // Graph zoom handling is skipped while a drag is in progress.
            if (isZoomEnabled() && dragStart == null) {
                zoomPanel.handleGraphMouse(axis, event);
            }
            handleChartEvent(event);
        }
        // Without a renderer the method returns here, so super.processEvent is not reached.
        if (renderer == null) {
            return;
        }

        LabeledValue hovered = findItemAt(new Point(px, py));
        switch (event.getID()) {
            case MouseEvent.MOUSE_MOVED :
            case MouseEvent.MOUSE_DRAGGED :
                // Repaints when the hovered item changes, except when the pointer moves between
                // whole-series items of the same kind.
                if (hovered != hoverItem) {
                    if (hovered == null || hoverItem == null || hovered.getIndex() != -1) {
                        repaint();
                    }
                    else if (hovered.getKind() != hoverItem.getKind()) {
                        repaint();
                    }
                    hoverItem = hovered;
                }
            default :
            // ignore
        }

        System.currentTimeMillis();
        switch (event.getID()) {
            case MouseEvent.MOUSE_RELEASED :
                // Selection on release happens only when enabled and once the zoom panel has graph
                // bounds.
                if (this.selectOnRelease
                    && zoomPanel.getGraphBounds() != null) {
                    Chart plot;
                    for (int i = 0; i < overlayCharts.size(); i++) {
                        plot = (Chart) overlayCharts.elementAt(i);
                        // Relies on renderer.overlays holding the overlay views in the same order
                        // as overlayCharts.
                        OverlayChart ov = (OverlayChart) renderer.overlays.elementAt(i);
                        if (ov != null && isOverlayVisible(i)) {
                            // Overlays that are not ChartCanvas are hit-tested here. A hit with a
                            // kind selects in that overlay, clears this chart's selection and ends
                            // processing early. A miss clears that overlay's selection.
                            if (!(plot instanceof ChartCanvas)) {
                                LabeledValue lv = ov.hitTest(new Point(px, py));
                                if (lv != null) {
                                    int kind = lv.getKind();
                                    if (kind > -1) {
                                        plot.selectItem(kind, lv.getIndex(), true, true, true);
                                        selectItem(-1, -1, false, true, true);
                                        repaint();
                                        this.selectOnRelease = true;
                                        dragStart = null;
                                        return;
                                    }
                                }
                                else {
                                    plot.selectItem(-1, -1, false, true, true);
                                    repaint();
                                    // value not found, deselect
                                }
                            }
                        }
                    }
                    LabeledValue lv = findItemAt(new Point(px, py));
                    if (lv != null) {
                        int k = lv.getKind();
                        // Kind -1, a hit without a series, is mapped to series 0. A selection
                        // rejected with IllegalArgumentException is dropped without notice.
                        if (k >= -1) {
                            try {
                                selectItem(
                                    Math.max(k, 0),
                                    lv.getIndex(),
                                    true,
                                    true,
                                    true);
                                repaint();
                            }
                            catch (java.lang.IllegalArgumentException exc) {
                            }
                        }
                    }
                    else if (selection != null) {
                        selectItem(-1, -1, false, true, true);
                        repaint();
                    }
                }
                // After every release, selection on release is re-armed and any drag ends.
                this.selectOnRelease = true;
                dragStart = null;
                break;
            case MouseEvent.MOUSE_EXITED :
                // Leaving the component clears the hover point in the renderer.
                renderer.hoverPoint = -1;
                renderer.hoverSeries = -1;
                repaint();
                break;
            case java.awt.event.ComponentEvent.COMPONENT_RESIZED :
                // Visible overlays must re-lay out at the new size too.
                for (int i = 0; i < overlayCharts.size(); i++) {
                    Chart cv = (Chart) overlayCharts.elementAt(i);
                    if (cv != null && isOverlayVisible(i)) {
                        cv.layoutDirty = true;
                    }
                }
                dirty = true;
                labelsDirty = true;
                layoutDirty = true;

                if (event.getSource() == this) {
                    java.awt.Graphics g = getGraphics();

                    // The first resize with a real size paints at once through getGraphics. The
                    // flags are then raised again so the next paint lays out afresh. Later resizes
                    // only repaint.
                    if (!painted && g != null && size.width > 0 && size.height > 0) {
                        paint(g);
                        painted = true;
                        dirty = true;
                        labelsDirty = true;
                        layoutDirty = true;
                    }
                    else if (g != null && size.width > 0 && size.height > 0) {
                        repaint();
                    }
                    // The Graphics came from getGraphics, so it is disposed here.
                    if (g != null) {
                        g.dispose();
                    }
                }
        }
        if (cursorType != previousCursor) {
            setCursor(cursorType);
        }
        super.processEvent(event);
    }

    /**
     * Listeners of this chart are called synchronously with comp as the source, which may be an
     * overlay. ITEM_FIRST is the same id as ITEM_STATE_CHANGED.
     */
    void fireItemEvent(ChartCanvas comp, int stateChange, final Object item) {
        if (itemListeners != null) {
            java.awt.event.ItemEvent ev = new java.awt.event.ItemEvent(comp,
                java.awt.event.ItemEvent.ITEM_FIRST,
                item,
                stateChange);
            java.util.Enumeration e = itemListeners.elements();
            while (e.hasMoreElements()) {
                java.awt.event.ItemListener l =
                    (java.awt.event.ItemListener) e.nextElement();
                l.itemStateChanged(ev);
            }
        }
    }

    /**
     * Layout is handed to the renderer.
     */
    protected void layout(java.awt.Rectangle bounds, java.awt.Rectangle plot) {
        renderer.layoutChild(bounds, plot);
    }

    /**
     * Drawing of the plot area is handed to the renderer.
     */
    protected void drawChart(
        java.awt.Graphics g,
        java.awt.Rectangle bounds,
        java.awt.Rectangle plot) {
        renderer.paintPlot(g, bounds, plot);
    }

    /**
     * The renderer maps a series and position to a screen point.
     */
    protected Point getScreenPoint(int series, int pos) {
        return renderer.toPoint(series, pos);
    }

    /**
     * The bounds argument is not used. The result comes from the zoom panel's view of the axis.
     */
    public java.awt.Rectangle getPlotBounds(java.awt.Rectangle bounds) {
        return zoomPanel.getZoomedBounds(axis);
    }

    /**
     * Used by processEvent for both hover and selection.
     */
    protected LabeledValue findItemAt(Point p) {
        return renderer.hitTest(p);
    }

    /**
     * Content is painted through the zoom panel.
     */
    protected void paintContent(java.awt.Graphics g, java.awt.Rectangle bounds) {
        zoomPanel.paintGraph(g, axis, bounds);
    }

    /**
     * Text size comes from the renderer.
     */
    protected java.awt.Dimension measureText(
        String text,
        java.awt.FontMetrics fm) {
        return renderer.getTextSize(text, fm);
    }

    protected void drawText(
        java.awt.Graphics g,
        int x,
        int y,
        int anchor,
        String text,
        java.awt.FontMetrics fm) {
        // Measures the text first, then draws it through the legend view at the given anchor.
        legendView.drawText(g, text, x, y, measureText(text, fm), anchor, 0, false);
    }

    /**
     * Prints two banner lines to standard output. args is ignored.
     */
    public static void printBanner(String[] args) {
        System.out.println("EasyCharts "
            + getVersion());
        System.out.println("Copyright 1998-2006, Sample Vendor Ltd.");
    }

}
