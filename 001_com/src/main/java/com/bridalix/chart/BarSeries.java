package com.bridalix.chart;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Bar chart canvas. Setters that affect the layout also set layoutDirty, and setters that affect
 * the labels also set labelsDirty, before refresh.
 */
public class BarSeries extends ChartCanvas {
	public static final int BAR_NORMAL = 0;
	public static final int BAR_STACKED = 1;
	public static final int BAR_OVERLAPPED = 2;
	
	private Color[] barColors;
	private boolean highlighted;
	private boolean outlined;
	private Color borderColor;
	private boolean shaded;
	private double gapRatio;
	private int barType;

	/**
	 * Creates and initializes an instance of this object.
	 */
	public BarSeries() {
		this(1);
	}

	/**
	 * Creates and initializes an instance of this object.
	 * @param sampleCount The number of samples.
	 */
	public BarSeries(int sampleCount) {
		this(sampleCount, 100.0);
	}

	/**
	 * Creates and initializes an instance of this object.
	 * @param sampleCount The number of samples.
	 * @param maximum The maximum value.
	 */
	public BarSeries(int sampleCount, double maximum) {
		this(sampleCount, maximum, 0.0);
	}

	/**
	 * Creates and initializes an instance of this object.
	 * @param sampleCount The number of samples.
	 * @param maximum The maximum value.
	 * @param minimum The minimum value.
	 */
	public BarSeries(int sampleCount, double maximum, double minimum) {
		this(1, sampleCount, maximum, minimum);
	}

	/**
	 * Creates and initializes an instance of this object.
	 * @param seriesCount The number of series.
	 * @param sampleCount The number of samples.
	 * @param maximum The maximum value.
	 * @param minimum The minimum value.
	 */
	public BarSeries(int seriesCount, int sampleCount, double maximum, double minimum) {
		super(sampleCount);

		this.renderer = new BarGeometry(this);

		this.chartType = "bar";

		// One color slot per sample. resizeArrays keeps this array the same length as the data
		// count.
		this.barColors = new Color[sampleCount];

		// Sample values are disabled while the series count and axis range are set up. They are
		// enabled again as the last constructor step.
		setSampleValuesEnabled(false);
		setSeriesCount(seriesCount);
		axis.setMaxValue(0, maximum);
		axis.setMinValue(0, minimum);
		axis.setUpperBound(0, maximum);
		axis.setLowerBound(0, minimum);

		// BarSeries-specific defaults
		highlighted = false;
		barLabelStyle = 1;
		sampleLabelStyle = 1;
		valueLabelStyle = 1;
		outlined = true;
		shaded = false;
		gapRatio = 0.4;
		barType = BAR_NORMAL;
		labelsVisible = false;

		borderColor = null;
		sampleLabelsEnabled = false;

		setSampleValuesEnabled(true);
	}

	/**
	 * Clears and resets this object.
	 */
	public void reset() {
		// Runs the superclass reset first, then re-applies the same defaults as the constructor.
		// Keep the two lists identical.
		super.reset();

		// BarSeries-specific defaults
		highlighted = false;
		barLabelStyle = 1;
		sampleLabelStyle = 1;
		valueLabelStyle = 1;
		outlined = true;
		shaded = false;
		gapRatio = 0.4;
		barType = BAR_NORMAL;
		labelsVisible = false;

		borderColor = null;
		sampleLabelsEnabled = false;
	}

    /**
     * @see com.bridalix.chart.ChartCanvas#getMaxStackedValue(int)
     */
	protected double getMaxStackedValue(int axisIndex) {
		// Applies only to stacked bars on the matching axis. Every other case uses the superclass
		// value unchanged.
		if (barType != BAR_STACKED || getSeriesAxis(0) != axisIndex)
			return super.getMaxStackedValue(axisIndex);

		double result = super.getMaxStackedValue(axisIndex);

		int sampleCount = getSampleCount();
		int seriesCount = getSeriesCount();

		// For each sample, the positive values across all series are summed. Null, NaN and
		// negative values are skipped. For example, series values 3, -2 and 5 give 8. The result
		// is the larger of that sum and the superclass value.
		for (int x = 0; x < sampleCount; x++) {
			double sum = 0.0;
			for (int y = 0; y < seriesCount; y++) {
				LabeledValue sample = getSample(y, x);
				if (sample != null && sample.value != null && !sample.value.isNaN() && sample.value.doubleValue() > 0.0)
					sum += sample.value.doubleValue();
			}
			result = Math.max(result, sum);
		}

		return result;
	}

    /**
     * @see com.bridalix.chart.ChartCanvas#getMinStackedValue(int)
     */
	protected double getMinStackedValue(int axisIndex) {
		// Applies only to stacked bars. For each sample, only the negative values are summed. For
		// example, 3, -2 and -4 give -6.
		if (barType != BAR_STACKED)
			return super.getMinStackedValue(axisIndex);

		double result = super.getMinStackedValue(axisIndex);

		int sampleCount = getSampleCount();
		int seriesCount = getSeriesCount();

		for (int x = 0; x < sampleCount; x++) {
			double sum = 0.0;
			for (int y = 0; y < seriesCount; y++) {
				LabeledValue sample = getSample(y, x);
				if (sample != null && sample.value != null && !sample.value.isNaN() && sample.value.doubleValue() < 0.0)
					sum += sample.value.doubleValue();
			}
			result = Math.min(result, sum);
		}

		return result;
	}

	/**
	 * Maps an axis position to an index among the visible samples only, not among all samples.
	 */
	public int getSampleIndex(double x) {
		return axis.indexOf(0, x, getRange()[1]);
	}

    /**
     * Specifies whether bars are highlighted.
     * @param highlighted <tt>true</tt> if bars are highlighted;
     * <tt>false</tt> if not.
     */
    public void setHighlighted(boolean highlighted) {
        if (highlighted != this.highlighted) {
            this.highlighted = highlighted;
            this.dirty = true;
            refresh();
        }
    }

    /**
     * Indicates whether bars are highlighted.
     * @return <tt>true</tt> if bars are highlighted;
     * <tt>false</tt> if not.
     */
    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Unlike the other setters, this one has no change check, so it always invalidates.
     */
    public void setLabels(String[] labels) {
    	this.sampleLabels = labels;
    	this.dirty = true;
    	this.labelsDirty = true;
    	this.layoutDirty = true;
        refresh();    	
    }

    public String[] getLabels() {
    	// Falls back to the superclass sample labels when no labels were set here.
    	return sampleLabels != null ? sampleLabels : getSampleLabels();
    }

    public void setGridded(boolean gridded) {
    	// The gridded flag is stored in the inherited stackedLabels field.
    	this.stackedLabels = gridded;
    	this.dirty = true;
    	this.labelsDirty = true;
    	this.layoutDirty = true;
        refresh();
    }

    public boolean isGridded() {
    	return stackedLabels;
    }

    /**
     * Specifies a sample-specific color. This color will only apply
     * to the specified sample.
     * @param index The sample index.
     * @param color The color.
     */
    public synchronized void setBarColor(int index, Color color) {
        // An out-of-range index is reported as IllegalArgumentException rather than an array
        // exception.
        try {
            barColors[index] = color;
            refresh();
        }
        catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid sample index: " + index);
        }
    }
    
    /**
     * Returns the sample-specific color for the requested sample.
     * See {@link #setBarColor(int, Color) setBarColor}. Note that
     * this method will return null if no labels have been set.
     * @param index The sample index.
     * @return The color; or <tt>null</tt> if no labels have been set.
     */
    public Color getBarColor(int index) {
        // Returns null while no labels are set, even if a color was stored for this index.
        if (sampleLabels != null) {
            try {
                return barColors[index];
            }
            catch (IndexOutOfBoundsException e) {
                throw new IllegalArgumentException("Invalid sample index: " + index);
            }
        }
        else {
            return null;
        }
    }

    /**
     * Specifies whether individual bars are outlined.
     * @param outlined <tt>true</tt> if bars are outlined;
     * <tt>false</tt> if not.
     */
    public void setOutlined(boolean outlined) {
        if (this.outlined != outlined) {
            this.outlined = outlined;
            this.dirty = true;
            refresh();
        }
    }

    /**
     * Indicates whether individual bars are outlined.
     * @return <tt>true</tt> if bars are outlined;
     * <tt>false</tt> if not.
     */
    public boolean isOutlined() {
        return outlined;
    }

    /**
     * Specifies the border color.
     * @param c The border color, or <tt>null</tt>. Default is <tt>null</tt>.
     * @see #setOutlined
     */
    public void setBorderColor(Color c) {
        // Compares references, so an equal but distinct Color still counts as a change.
        if (c != this.borderColor) {
            this.borderColor = c;
            this.dirty = true;
            refresh();
        }
    }
    
    /**
     * Gets the border color.
     * @return The border color, or <tt>null</tt>. Default is <tt>null</tt>.
     * @see #setOutlined
     */
    public Color getBorderColor() {
        return this.borderColor;
    }
    
    public void setDecimals(int decimals) {
        axis.setDecimalsAt(0, decimals);
        this.dirty = true;
        this.labelsDirty = true;
        this.layoutDirty = true;
        refresh();
    }

    public int getDecimals() {
    	return axis.computeDecimals(0);
    }
    
    /**
     * Specifies the type of bars to use for the chart. Bars can be grouped
     * next to each other, or stacked on top of each other.
     * @param barType The type of bar to use, <tt>BAR_NORMAL</tt>,
     * <tt>BAR_STACKED</tt> or <tt>BAR_OVERLAPPED</tt>.
     */
    public void setBarType(int barType) {
        if (barType != this.barType) {
            // Validation runs only when the value differs. Passing the current value does nothing.
            if (barType != BAR_NORMAL && barType != BAR_STACKED && barType != BAR_OVERLAPPED)
                throw new IllegalArgumentException("Invalid bar type: " + barType);
            this.barType = barType;
            this.dirty = true;
            this.layoutDirty = true;
            refresh();
        }
    }

    /**
     * Indicates the type of bars to use for the chart. Bars can be grouped
     * next to each other, or stacked on top of each other.
     * @return The type of bar to use, <tt>BAR_NORMAL</tt>,
     * <tt>BAR_STACKED</tt> or <tt>BAR_OVERLAPPED</tt>.
     */
    public int getBarType() {
        return barType;
    }

    /**
     * Specifies whether bars use shaded rendering.
     * @param shaded <tt>true</tt> for shaded bars; <tt>false</tt>
     * for flat bars.
     */
    public void setShaded(boolean shaded) {
        if (this.shaded != shaded) {
            this.shaded = shaded;
            this.dirty = true;
            refresh();
        }
    }

    /**
     * Indicates whether bars use shaded rendering.
     * @return <tt>true</tt> for shaded bars; <tt>false</tt>
     * for flat bars.
     */
    public boolean isShaded() {
        return shaded;
    }

    /**
     * Specifies the ratio of the gap between bars versus their
     * width.
     * @param gapRatio The gap-to-width ratio. Values are clamped
     * to the range 0.0 - 1.0.
     */
    public void setGapRatio(double gapRatio) {
        // The check compares the unclamped input. For example, 1.5 becomes 1.0 and -0.2 becomes
        // 0.0, and either one marks the chart dirty even if the stored value does not change.
        if (gapRatio != this.gapRatio) {
            this.gapRatio = Math.min(1.0, Math.max(0.0, gapRatio));
            this.dirty = true;
            this.layoutDirty = true;
            refresh();
        }
    }

    /**
     * Returns the ratio of the gap between bars versus their
     * width.
     * @return The gap-to-width ratio, in the range 0.0 - 1.0.
     */
    public double getGapRatio() {
        return gapRatio;
    }

    /**
     * Retrieves the boundaries of the requested bar.
     * @param series The series number of the requested bar.
     * @param sample The sample number of the requested bar.
     * @return The bar bounds.
     */
    public Rectangle getBarBounds(int series, int sample) {
    	// The cast holds because the constructor always installs a BarGeometry.
    	return ((BarGeometry)renderer).computeBounds(series, sample);
    }

    public void setLabelsVisible(boolean labelsVisible) {
        if (labelsVisible != this.labelsVisible) {
        	this.labelsVisible = labelsVisible;
        	this.dirty = true;
        	this.labelsDirty = true;
        	this.layoutDirty = true;
        	refresh();
        }
    }
    
    public boolean isLabelsVisible() {
    	return this.labelsVisible;
    }

    public String[] getCategoryLabels() {
    	String[] result = legend.getItemLabels();
    	if (result != null)
    		return result;

    	// Explicit categories come first. Series names are used for multiple series, stacked bars
    	// or visible labels. Sample labels are used otherwise.
    	if (getSeriesCount() > 1 || barType == BAR_STACKED || labelsVisible)
    		return getSeriesNames();

    	return getSampleLabels();
    }

    protected void resizeArrays() {
        super.resizeArrays();
        // The geometry is prepared after the superclass arrays have been resized.
        renderer.prepareLayout();

        // Resize sample colors
        int c = data.getSampleCount();
        // Existing colors are kept up to the shorter length. For example, growing from 3 to 5
        // copies 3 colors and leaves 2 null slots, while shrinking drops the tail.
        if (c != this.barColors.length) {
            this.dirty = true;
            Color[] colors = new Color[c];
            int n = Math.min(c, this.barColors.length);
            System.arraycopy(this.barColors, 0, colors, 0, n);
            this.barColors = colors;
        }
    }

	public LabeledValue findItemAt(Point point) {
		return renderer.hitTest(point);
	}
}
