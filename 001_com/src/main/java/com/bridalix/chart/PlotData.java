package com.bridalix.chart;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Per-dimension scale settings for a chart. Each array field holds one entry per dimension (range
 * index), and all of them keep the same length. Dimension 0 is the primary one. Fields such as
 * minimum, maximum, ticks and grid lines are shared by all dimensions.
 */
public class PlotData {

		/** 
		 * Horizontal alignment.
		 * @see #setAlignment
		 */
		public final static int HORIZONTAL=0;

		/** 
		 * Vertical alignment.
		 * @see #setAlignment
		 */
		public final static int VERTICAL=1;

		/** 
		 * No labels are shown.
		 * @see #setSeries
		 */
		public final static int NONE=0;

		/** 
		 * Only names are shown.
		 * @see #setSeries
		 */
		public final static int NAME=1;

		/** 
		 * Only values are shown.
		 * @see #setSeries
		 */
		public final static int VALUE=2;

		/** 
		 * Names and values are shown.
		 * @see #setSeries
		 */
		public final static int NAME_AND_VALUE=3;


		/** The enclosing chart. */
		Chart chart;

		/** True for dimensions that are visible. */
		boolean[] visible;

		/** 
		 * The maximum value in each dimension.
 		 */
		double[] maxValues;

		/** 
		 * The minimum value in each dimension.
		 */
		double[] minValues;

		/** 
		 * The current upper bound that is being shown in each dimension.
		 * Unless the dimension is locked, this follows {@link #maxValues}.
		 */
		double[] upperBounds;

		/**
		 * The current lower bound that is being shown in each dimension.
		 * Unless the dimension is locked, this follows {@link #minValues}.
		 */
		double[] lowerBounds;

		/**
		 * Explicit scale values.
		 */
		double[] scaleValues;

		/**
		 * The position of the label for each scale: 0=left, 1=right.
		 */
		int[] labelPositions;

		/**
		 * The colors of the labels. 
		 */
		Color[] colors;

		/**
		 * Whether or not each dimension has a grid.
		 */
		boolean[] gridVisible;

		/**
		 * Plot data minimum value.
		 */
		double minimum;

		/**
		 * Plot data maximum value.
		 */
		double maximum;

		/**
		 * Plot data is inverted metric.
		 */
		boolean inverted;

		/**
		 * Plot color.
		 */
		Color color;

		/**
		 * Maximum ticklines.
		 */
		int maxTicks;

		/**
		 * Maximum grid lines.
		 */
		int maxGridLines;

		/**
		 * Plot data grid line values.
		 */
		double[] gridLines;

		/**
		 * Plot data tick values.
		 */
		double[] ticks;

		/**
		 * Plot data line color.
		 */
		Color lineColor;

		/**
		 * Plot data grid line colors.
		 */
		Color[] gridColors;

		/**
		 * Data decimals.
		 */
		int[] decimals;

		/**
		 * Plot data alignment. 
		 */
		int alignment;

		/**
		 * If the plot dimension is customized from its default values.
		 */
		boolean customized;

		/**
		 * Plot data configuration flags.
		 */
		private boolean[] flags;

		/**
		 * Plot data margins.
		 */
		Insets margins;

		/**
		 * List of series names within this plot dimension.
		 */
		Hashtable seriesNames;

		/**
		 * List of series values within this plot dimension.
		 */
		Hashtable seriesValues;

		/**
		 * List of series colors within this plot dimension.
		 */
		Hashtable seriesColors;

		/**
		 * List of series label types for each series within this plot
		 * dimension.  
		 */
		Hashtable labelTypes;

		/**
		 * List of series range indices within this plot dimension.  
		 */
		Hashtable seriesIndices;

		/**
		 * Direction of plotting. 
		 */
		int direction;

		/**
		 * Number formats for scales. Can be null.
		 */
        private NumberFormat[] formats;

		/** 
		 * True for dimensions that are locked.
		 */
		boolean[] locked;

		/** 
		 * Globally shared scale mode. All dimension must share the same scale mode.
		 */
		int scaleMode;

		/**
		 * Linked axis.
		 */
		int[] linkedIndices;

		/**
		 * If plots or scale values are logarithmically computed.
		 */
		boolean logarithmic;

		/** 
		 * Constructor. 
	 	 * @param owner the chart that owns this <code>PlotData</code>.
		 */
		public PlotData(Chart owner) {
			chart = owner;

			seriesNames = new Hashtable();
			seriesValues = new Hashtable();
			seriesColors = new Hashtable();
			labelTypes = new Hashtable();
			seriesIndices = new Hashtable();

			direction = -1;

			// Every per-dimension array starts with one slot, and ensureCapacity grows them
			// together.
			visible = new boolean[1];
			scaleValues = new double[1];
			labelPositions = new int[1];
			maxValues = new double[1];
			minValues = new double[1];
			upperBounds = new double[1];
			lowerBounds = new double[1];
			decimals = new int[1];
			colors = new Color[1];
			gridVisible = new boolean[1];
			locked = new boolean[1];
			linkedIndices = new int[1];
			flags = new boolean[4];

			alignment = VERTICAL;

			maxTicks = Integer.MAX_VALUE;

			maxGridLines = 10000;

			minimum = 0.0;
			maximum = 100.0;

			inverted = false;

			color = Color.lightGray;

			visible[0] = true;
			decimals[0] = 0;
			gridVisible[0] = true;
			locked[0] = false;
			logarithmic = false;

			maxValues[0] = 100.0;
			minValues[0] = 0.0;
			upperBounds[0] = 100.0;
			lowerBounds[0] = 0.0;
			scaleMode = VERTICAL;
			labelPositions[0] = 0;
			linkedIndices[0] = 0;

			gridLines = null;
			ticks = null;
			lineColor = Color.lightGray;
			gridColors = null;

			minimum = 0.0;         
			maximum = 100.0; 

			// -1 on every side is the same value getMargins returns when margins is null.
			margins = new Insets(-1, -1, -1, -1);

	        formats = new NumberFormat[1];
		}

		/**
		 * Resets all options for the primary plot dimension
		 * (the first dimension), to their default values.
		 */
		public void reset() {
			// Only dimension 0 and the shared fields are reset. Added dimensions, formats, flags
			// and customized keep their values, and the arrays keep their length.
			alignment = VERTICAL;

			maxTicks = Integer.MAX_VALUE;

			maxGridLines = 10000;

			minimum = 0.0;
			maximum = 100.0;

			inverted = false;

			color = Color.lightGray;

			visible[0] = true;
			decimals[0] = 0;
			gridVisible[0] = true;
			seriesNames.clear();
			seriesValues.clear();
			seriesColors.clear();
			labelTypes.clear();
			seriesIndices.clear();
			direction = -1;
			locked[0] = false;
			logarithmic = false;

			maxValues[0] = 100.0;
			minValues[0] = 0.0;
			upperBounds[0] = 100.0;
			lowerBounds[0] = 0.0;
			scaleMode = VERTICAL;
			labelPositions[0] = 0;
			linkedIndices[0] = 0;

			gridLines = null;
			ticks = null;
			lineColor = Color.lightGray;
			gridColors = null;

			minimum = 0.0;         
			maximum = 100.0; 

			margins = new Insets(-1, -1, -1, -1);
		}

		/**
		 * Returns the number of dimensions supported.
		 * @return the number of dimensions supported. 
		 */
		public int size() {
			return visible.length;
		}

		/**
		 * Sets the maximum value for the given plot dimension. The upper
		 * bound is limited to the new maximum, or set to it if the
		 * dimension is not locked. This method does not redraw the chart.
		 * @param max the new maximum value. 
		 * @param index plot dimension index (e.g. range index). 
		 */
		public void setMaxValue(int index, double max) {
			index = Math.max(0, index);

			ensureCapacity(visible.length, index+1);

			maxValues[index] = max;
			// A locked dimension keeps its upper bound unless the new maximum falls below it. An
			// unlocked one follows the maximum exactly. The clamp runs first, so a locked bound
			// never stays above max.
			upperBounds[index] = Math.min(upperBounds[index], max);
			if (!locked[index]) upperBounds[index] = max;
		}

		/**
		 * Returns the maximum value of the given plot dimension.
	 	 * @param index plot dimension index (e.g. range index). 
		 * @return the maximum value.
		 */
		public double getMaxValue(int index) {
			// Out-of-range indices read the nearest existing dimension instead of throwing.
			return maxValues[Math.min(maxValues.length-1, 
						  Math.max(0, index))];
		}

		/**
		 * Sets the maximum value of the primary dimension according to
		 * chart's content, multiplied by the absolute value of the given
		 * correction factor. If there are no values, the maximum is set
		 * to 100, otherwise to 0 if the largest value is not positive.
		 * <p>
		 * This method does not redraw the chart.
		 * @param correction correction factor for maximum value. 
		 */
		public void setAutoMax(double correction) {
			setAutoMaxAt(0, correction);
		}

		void setAutoMaxAt(int index, double correction) {
			index = Math.max(0, index);

			ensureCapacity(maxValues.length, index+1);

			double max = chart.getMaxStackedValue(index);
			double min = chart.getMinStackedValue(index);

			if (index == 0) {
				for (Enumeration e=seriesValues.elements();
				     e.hasMoreElements(); ) {
					double v = ((Double)e.nextElement()).doubleValue();
					max = Math.max(v, max);
				}
			}

			// A positive maximum is scaled by |correction|. When max and min are both 0, 100 is
			// used. Any other non-positive maximum gives 0.
			if (max > 0) setMaxValue(index, max*Math.abs(correction));
			else if (max == 0 && min == 0) setMaxValue(index, 100);
			else setMaxValue(index, 0);
		}

		/**
		 * Sets the maximum value of the primary dimension according to
		 * chart's content, multiplied by the absolute value of the given
		 * correction factor and rounded up to a multiple of the rounding
		 * factor.
		 * <p>
		 * This method does not redraw the chart.
		 * @param correction correction factor for maximum value. 
		 * @param roundingFactor the value that is used to round the
		 * max value.
		 */
		public void setMaxRounded(double correction, 
					  double roundingFactor) {
			setMaxRoundedAt(0, correction, roundingFactor);
		}

		public void setMaxRoundedAt(int index, double correction, 
					    double roundingFactor) {
			index = Math.max(0, index);

			ensureCapacity(maxValues.length, index+1);

			double max = chart.getMaxStackedValue(index);
			double min = chart.getMinStackedValue(index);

			// Series values only widen the primary dimension's range, whatever range index each
			// series was set with.
			if (index == 0) {
				for (Enumeration e=seriesValues.elements();
				     e.hasMoreElements(); ) {
					double v = ((Double)e.nextElement()).doubleValue();
					max = Math.max(v, max);
				}
			}

			if (max > 0) {
				roundingFactor = Math.abs(roundingFactor);
				double result = max*Math.abs(correction);
				// Integral rounding factors use the remainder. 23 with factor 10 leaves rest 3 and
				// becomes 23 - 3 + 10 = 30, while an exact multiple such as 40 is kept.
				if (roundingFactor % 1d == 0) {
					if (result % roundingFactor == 0) {
						setMaxValue(index, result);
					} else {
						double rest =	result % roundingFactor;
						result = result-rest + roundingFactor;
						setMaxValue(index, result);
					}
				} else {
					// Fractional factors count up from 0 in steps instead, stopping at the first
					// step not below the result. 1.3 with factor 0.5 passes 0, 0.5 and 1.0, then
					// stops at 1.5.
					double rest = 0;
					for (int n = 0; rest < result; rest = ++n * roundingFactor) {
					}
					setMaxValue(index, rest);
				}
			} else if (max == 0 && min == 0) setMaxValue(index, 100);
			else setMaxValue(index, 0);
		}

		/**
		 * Sets the minimum value for the given plot dimension. The lower
		 * bound is limited to the new minimum, or set to it if the
		 * dimension is not locked. This method does not redraw the chart.
		 * @param min the new minimum value. 
		 * @param index plot dimension index (e.g. range index). 
		 */
		public void setMinValue(int index, double min) {
			index = Math.max(0, index);

			ensureCapacity(minValues.length, index+1);
			minValues[index] = min;
			// A locked dimension keeps its lower bound unless the new minimum rises above it. An
			// unlocked one follows the minimum exactly.
			lowerBounds[index] = Math.max(lowerBounds[index], min);
			if (!locked[index]) lowerBounds[index] = min;
		}

		/**
		 * Returns the minimum value of the given plot dimension.
	 	 * @param index plot dimension index (e.g. range index). 
		 * @return the minimum value.
		 */
		public double getMinValue(int index) {
			return minValues[Math.min(minValues.length-1, Math.max(0, index))];
		}

		/**
		 * Sets the minimum value of the primary dimension according to
		 * chart's content. A negative minimum is multiplied by the
		 * absolute value of the given correction factor, otherwise the
		 * minimum is set to 0.
		 * @param correction correction factor for minimum value.
		 */
		public void setAutoMin(double correction) {
			setAutoMinAt(0, correction);
		}

		void setAutoMinAt(int index, double correction) {
			ensureCapacity(minValues.length, Math.max(0, index)+1);
			double min = chart.getMinStackedValue(Math.max(0, index));

			if (Math.max(0, index) == 0) {
				for (Enumeration e=seriesValues.elements();
				     e.hasMoreElements(); ) {
					double v = ((Double)e.nextElement()).doubleValue();
					min = Math.min(v, min);
				}
			}

			// Only a negative minimum is scaled. A zero or positive minimum always yields 0.
			if (min < 0) setMinValue(Math.max(0, index), min*Math.abs(correction));
			else setMinValue(Math.max(0, index), 0);
		}

		/**
		 * Sets the minimum value of the primary dimension according to
		 * chart's content. A negative minimum is multiplied by the
		 * absolute value of the given correction factor and rounded down
		 * to a multiple of the rounding factor, otherwise the minimum is
		 * set to 0.
		 * @param correction correction factor for minimum value. 
		 * @param roundingFactor the value that is used to round the
		 * min value.
		 */
		public void setMinRounded(double correction, double roundingFactor) {
			setMinRoundedAt(0, correction, roundingFactor);
		}

		public void setMinRoundedAt(int index, double correction, double roundingFactor) {
			ensureCapacity(minValues.length, Math.max(0, index)+1);
			double min = chart.getMinStackedValue(Math.max(0, index));

			if (Math.max(0, index) == 0) {
				for (Enumeration e=seriesValues.elements();
				     e.hasMoreElements(); ) {
					double v = ((Double)e.nextElement()).doubleValue();
					min = Math.min(v, min);
				}
			}

			if (min < 0) {
				roundingFactor = Math.abs(roundingFactor);
				double result = min*Math.abs(correction);
				if (roundingFactor % 1d == 0) {
					// Java's remainder keeps the sign of the dividend, so -23 with factor 10 gives
					// rest -3. -23 + 3 = -20, and minus 10 gives -30, rounding away from zero.
					if (result % roundingFactor == 0) {
						setMinValue(Math.max(0, index), result);
					} else {
						double rest =	result % roundingFactor;
						result = result-rest - roundingFactor;
						setMinValue(Math.max(0, index), result);
					}
				} else {
					// Counts down from 0 until at or below the result. -1.3 with factor 0.5 gives
					// -1.5.
					double rest = 0;
					for (int n = 0; rest > result; rest = -(++n * roundingFactor)) {
					}
					setMinValue(Math.max(0, index), rest);
				}
			} else setMinValue(Math.max(0, index), 0);
		}

		/** 
		 * Sets the upper boundary, kept between the lower bound and the
		 * maximum value.
		 * @param upperBound the maximum value to show. 
	 	 * @param index plot dimension index (e.g. range index). 
		 */
		public void setUpperBound(int index, double upperBound) {
			ensureCapacity(upperBounds.length, index+1);
			// When max is above min, the bound is clamped into the range from lowerBound to max.
			// With max 100 and lower 20, 150 becomes 100 and 10 becomes 20. Otherwise the ordering
			// is reversed and the bound is clamped between max and lowerBound.
			upperBounds[index] = 
				(maxValues[index] > minValues[index]) ?
				Math.max(lowerBounds[index],
					 Math.min(maxValues[index], 
						  upperBound)) :
				Math.min(lowerBounds[index],
					 Math.max(maxValues[index], 
						  upperBound));
		}

		/**
		 * Returns the upper bounds value. This is the maximum value that 
		 * currently is being shown.
	 	 * @param index plot dimension index (e.g. range index). 
		 * @return the current maximum upper bounds value.
		 */
		public double getUpperBound(int index) {
			index = Math.min(upperBounds.length-1, Math.max(0, index));
			return upperBounds[index];
		}

		/** 
		 * Sets the lower boundary, kept between the minimum value and the
		 * upper bound.
		 * @param lowerBound the minimum value to show. 
	 	 * @param index plot dimension index (e.g. range index). 
		 */
		public void setLowerBound(int index, double lowerBound) {
			index = Math.max(0, index);

			ensureCapacity(lowerBounds.length, index+1);

			// When max is above min, the bound is clamped into the range from min to upperBound.
			// Otherwise it is clamped between upperBound and min.
			lowerBounds[index] = 
				(maxValues[index] > minValues[index]) ?
				Math.min(upperBounds[index],
					 Math.max(minValues[index], lowerBound)) :
				Math.max(upperBounds[index],
					 Math.min(minValues[index], lowerBound));
		}

		/**
		 * Returns the lower bounds value. This is the minimum value that 
		 * currently is being shown.
	 	 * @param index plot dimension index (e.g. range index). 
		 * @return the current minimum lower bounds value.
		 */
		public double getLowerBound(int index) {
			index = Math.min(lowerBounds.length-1, Math.max(0, index));
			return lowerBounds[index];
		}

		/**
		 * Sets the scale value for the given plot dimension.
		 * <p>
		 * The chart is not redrawn after this method is called. 
		 * @param scale value, or zero.
	 	 * @param index plot dimension index (e.g. range index). 
		 * @see #getScaleValue
		 */
		public void setScaleValue(int index, double scale) {
			ensureCapacity(scaleValues.length, index+1);
			scaleValues[index] = scale;
		}

		/**
		 * Returns the current scale value for the given plot dimension.
	 	 * @param index plot dimension index (e.g. range index). 
		 * @return  the current scale value.
		 * @see #setScaleValue
		 */
		public double getScaleValue(int index) {
			return scaleValues[Math.min(scaleValues.length-1, 
						    Math.max(0, index))];
		}

		/**
		 * Shows this plot dimension.
		 * <p>
		 * The chart is not redrawn after this method is called. 
	 	 * @param index plot dimension index (e.g. range index). 
		 * @param show set to <code>true</code> if dimension should be
		 * shown, <code>false</code> if dimension should be hidden.
		 */
		public void setVisible(int index, boolean show) {
			index = Math.max(0, index);

			ensureCapacity(visible.length, index+1);

			visible[index] = show;
		}

		/**
		 * Returns true if the given plot dimension is visible. 
	 	 * @param index plot dimension index (e.g. range index). 
		 * @return true if the given plot dimension is visible. 
		 */
		public boolean isVisible(int index) {
			// Dimensions past the end report hidden, and negative indices read dimension 0.
			if (index < visible.length) 
				return visible[Math.max(0, index)];
			else return false;
		}

		/**
		 * Sets the label position inside it's plot (left or right). 
	 	 * @param index plot dimension index (e.g. range index). 
		 * @param position label position: 0 for left, 1 for right.
		 */
		public void setLabelPosition(int index, int position) {
			index = Math.max(0, index);

			ensureCapacity(labelPositions.length, index+1);
			// Any value below 0 becomes left (0), and any value above 1 becomes right (1).
			labelPositions[index] = Math.min(1, Math.max(0, position));
		}

		/**
		 * Returns the current label position for the given plot
		 * dimension.
	 	 * @param index plot dimension index (e.g. range index). 
		 * @return the current label position: 0 for left, 1 for right.
		 */
		public int getLabelPosition(int index) {
			return labelPositions[Math.min(labelPositions.length-1, 
						       Math.max(0, index))];
		}

		/**
		 * Sets the label text color for this chart. 
		 * <p>
		 * The chart is not redrawn after this method is called. 
	 	 * @param index plot dimension index (e.g. range index). 
		 * @param color label text color.
	 	 */
		public void setColorAt(int index, Color color) {
			index = Math.max(0, index);

			ensureCapacity(colors.length, index+1);
			colors[index] = color;
		}

		/**
		 * Returns the current label text color for this chart, or the
		 * chart's default label color if none is set.
	 	 * @param index plot dimension index (e.g. range index). 
		 * @return the current label text color.
	 	 */
		public Color getColorAt(int index) {
			index = Math.min(colors.length-1, Math.max(0, index));

			return colors[index] != null ? colors[index] : 
				chart.getDefaultLabelColor();
		}

		/**
		 * Sets the number of decimals to show, or -1 to attempt to show
		 * min and max values using the same number of decimals. 
	 	 * @param index plot dimension index (e.g. range index). 
		 * @param num number of decimals to show. 
		 */
		public void setDecimalsAt(int index, int num) {
			index = Math.max(0, index);

			ensureCapacity(decimals.length, index+1);
			decimals[index] = num;
		}

		/**
		 * Returns number of decimals to show. If the number of decimals
		 * is set to -1, it is computed from the min and max values.
	 	 * @param index plot dimension index (e.g. range index). 
		 * @return number of decimals to show.
		 */
		public int computeDecimals(int index) {
			index = Math.max(0, Math.min(decimals.length-1, index));
			int result = decimals[index];

			// The decimal count is read from the Double.toString text. 12.25 gives 2, and 100.0
			// gives 0 because a lone trailing zero is not counted.
			if (result == -1) {
				String max = "" + getMaxValue(index);
				int i = max.lastIndexOf(".");
				int maxDecimals = max.length()-i-1;
				if (maxDecimals == 1 && max.charAt(i+1) == '0') maxDecimals = 0; 

				String min = "" + getMinValue(index);
				i = min.lastIndexOf(".");
				int minDecimals = min.length()-i-1;
				if (minDecimals == 1 && min.charAt(i+1) == '0') minDecimals = 0; 

				result = Math.max(maxDecimals, minDecimals);

				// If max and min differ by no more than 2 units of the last shown digit, one more
				// decimal is added. Max 1.0 and min 0.0 give 0 decimals and a span of 1, so the
				// result becomes 1.
				if (2.0 >= Math.abs((getMaxValue(index) - 
						     getMinValue(index))*Math.pow(10, result)))
					result++;
			}

			return result;
		}

		/** 
		 * Sets an inverted metric plot.
		 * @param inverted a <code>boolean</code> indicating if plot data 
		 * is shown inverted.
		 */
		public void setInverted(boolean inverted) {
			if (inverted != this.inverted)
				this.inverted = inverted;
		}

		/** 
		 * Gets weather or not the plot data is shown inverted.
		 * @return a <code>boolean</code> indicating if plot data is shown
	 	 * inverted.
		 */
		public boolean isInverted() {
			return inverted;
		}

		/** 
		 * Sets the number ticks should maximally be shown.
		 * @param maxTicks the maximum number of tick lines to be shown.
		 * Specify -1 to reset the maximum value to the default. 
		 */
		public void setMaxTicks(int maxTicks) {
			if (maxTicks != this.maxTicks) 
			{
				// Any negative value means unlimited and is stored as Integer.MAX_VALUE, which
				// getMaxTicks maps back to -1. Zero is kept as a real limit.
				if (maxTicks > -1)
					this.maxTicks = maxTicks;
				else this.maxTicks = Integer.MAX_VALUE;
			}
		}

		/** 
		 * Gets the number ticks should maximally be shown.
		 * @return the maximum number of tick lines to be shown, or -1 
		 * if there's no limit in quantity of ticks displayed.
		 */
		public int getMaxTicks() {
			if (maxTicks != Integer.MAX_VALUE)
				return maxTicks;
			else return -1;
		} 

		/** 
		 * Updates plot data ticks.
		 * @param enable shows or hides plot ticks.
		 */
		public void updateTicks(boolean enable) {
			updateTicksWith(enable, -1, -1);
		}

		/** 
		 * Updates plot data ticks.
		 * @param enable shows or hides plot ticks.
		 * @param minValue minimum value for step range
		 * @param step expected step.
		 */
		public void updateTicksWith(boolean enable, double minValue, double step) {
			// Clearing first means a disabled call leaves hasTicks() false.
			ticks = null;
			if (enable) {
				// A non-positive start with a positive step is moved to the step. Maximum 100 with
				// step 30 then gives ceil(70/30) = 3 ticks: 30, 60, 90.
				if (minValue <= 0 && step > 0)
					minValue = step;

				// Without a step, ticks split minimum to maximum evenly. A bar chart with 5
				// samples over 0 to 100 gets 4 ticks at 20, 40, 60, 80. For other chart types
				// tickCount stays 0, which gives an empty but non-null array, so hasTicks() is
				// true. A negative count, such as a line chart with one sample, leaves ticks null.
				if (step <= 0) {
					int count = chart.getSampleCount();
					int tickCount = 0;

					if (chart.chartType.equals("bar"))
						tickCount = count - 1;
					else if (chart.chartType.equals("line"))
						tickCount = count - 2;

					if (tickCount >= 0) {
						double origStep = (maximum-minimum)/(tickCount+1);
						ticks = new double[tickCount];

						for (int i = 0; i < ticks.length; i++) {
							ticks[i] = minimum+(origStep*(i+1));
						} 
					}
					return;
				}

				ticks = new double[(int)Math.ceil((maximum-minValue)/step)];
				for (int i = 0; i < ticks.length; i++) {
					ticks[i] = minValue+(step*i);
				}
			}
		}

		/**
		 * Returns true if the chart has ticks.
		 * @return true if the chart has ticks.
		 */
		public boolean hasTicks() {
			return ticks != null; 
		}

		/**
		 * Sets the grid line values.
		 * @param gridLines grid line values.
		 */
		public void setGridLines(double[] gridLines) {
			this.gridLines = gridLines;
		}

		/**
		 * Gets the set of values that determine the positions of all vertical
		 * grid lines in the plot chart.
		 * @return the position values of the all vertical grid lines.
		 */
		public double[] getGridLines() {
			return gridLines;
		}

		/**
		 * Updates the value of a specific vertical grid line. Grid lines
		 * added in between are filled with Integer.MIN_VALUE.
		 * @param x The vertical grid line index
		 * @param value the value to assign.
		 */
		public void setGridLine(int x, double value)
		{
			// Indices must stay below maxGridLines (10000 by default) before any array is sized
			// from them.
			if (x >= maxGridLines || x < 0) 
				throw new IllegalArgumentException("Illegal vertical grid line index: " + x);

			if (gridLines == null) 
			{
				// Integer.MIN_VALUE marks grid lines that are not set yet. getGridLine returns the
				// same marker beyond the array.
				gridLines = new double[x + 1];

				for (int i = 0; i < gridLines.length; i++) 
					gridLines[i] = Integer.MIN_VALUE;
			}

			if (x >= gridLines.length) 
			{
				double[] newGridLines = new double[x + 1];
				System.arraycopy(gridLines, 0, newGridLines, 0, gridLines.length);

				for (int i = gridLines.length; 
						i < (newGridLines.length - 1); i++) newGridLines[i] = Integer.MIN_VALUE;

				gridLines = newGridLines;
			}

			gridLines[x] = value;
		}

		/**
		 * Gets the value of a specific vertical grid line. 
		 * @param x the vertical grid line index.
		 * @return the grid line's value or Integer.MIN_VALUE if not set.
		 */
		public double getGridLine(int x) {
			if (gridLines == null || x >= gridLines.length) return Integer.MIN_VALUE;

			return gridLines[x];
		}

		/**
		 * Sets the maximum and minimum values of the data set.
		 * @param min minimum value.
		 * @param max maximum value.
		 */
		public void setRange(double min, double max) {
			// Equal bounds are rejected too, because min must be strictly less than max.
			if (min >= max)
				throw new IllegalArgumentException(
					"Min is more or equal than max: " + min + ", " + max);

			minimum = min;
			maximum = max;
		}

		/**
		 * Sets the plot line color.
		 * @param lineColor plot line color.
		 */
		public void setLineColor(Color lineColor) {
			this.lineColor = lineColor;
			if (this.lineColor == null) this.lineColor = Color.lightGray;
		}

		/**
		 * Fills grid colors with specified color.
		 */
		public void fillGridColors(Color color) {
			if (gridLines != null) {
				Color[] iGridColors = new Color[gridLines.length]; 

				for (int i = 0; i < gridLines.length; i++) 
					iGridColors[i] = color;

				setGridColors(iGridColors);
			}
		}

		/**
		 * Sets the colors to be applied to the plot's grid lines.
		 * @param gridColors plot grid line colors.
		 */
		public void setGridColors(Color[] gridColors) {
			this.gridColors = gridColors;
		}

		/**
		 * Returns the colors applied to the plot's grid lines.
		 * @return plot grid line colors.
		 */
		public Color[] getGridColors() {
			return gridColors;
		}

		/**
		 * Changes a plot's grid line color. If the grid line colors
		 * don't exist, then they are initialized.
		 * @param x grid line index.
		 * @param color color to apply.
		 */
		public void setGridColorAt(int x, Color color) 
		{
			if (x >= maxGridLines || x < 0) 
				throw new IllegalArgumentException("Illegal vertical grid line index: " + x);

			// Entries not yet assigned stay null.
			if (gridColors == null) gridColors = new Color[x + 1];

			if (x >= gridColors.length) 
			{
				Color[] newGridColors = new Color[x + 1];
				System.arraycopy(gridColors, 0, newGridColors, 0, gridColors.length);
				gridColors = newGridColors;
			}

			gridColors[x] = color;
		}

		/**
		 * Returns the color of the given grid line, or the plot color if
		 * none is set.
		 * @param x grid line index.
		 */
		public Color getGridColorAt(int x) 
		{
			// An in-range entry is returned as stored, even when it is null. Only indices past the
			// array fall back to the plot color.
			if (gridColors != null && x < gridColors.length) return gridColors[x];

			return getColor();
		}

		/**
		 * Sets the plot data color.
		 * @param color plot metric color.
		 */
		public void setColor(Color color) {
			this.color = color;
			if (this.color == null) this.color = Color.lightGray;
		}

		/**
		 * Returns plot data color.
		 * @return plot data color.
		 */
		public Color getColor() {
			return color;
		}

		/** 
		 * Sets the plot grid to be shown or hidden.
		 * @param index plot dimension index (e.g. range index), or -1 to
		 * set for all dimensions.
		 * @param visible a <code>boolean</code> indicating if the plot
		 * grid is visible or not.
		 */
		public void setGridVisible(int index, boolean visible) {
			index = Math.max(-1, index);

			// Any index below 0 applies to all existing dimensions and does not grow the arrays.
			if (index == -1 ) {
				for (int i = 0; i < gridVisible.length; i++)
					gridVisible[i] = visible;
			} else {
				ensureCapacity(gridVisible.length, index+1);
				gridVisible[index] = visible;
			}
		}

		/**
		 * Gets whether the plot grid is visible.
	 	 * @param index plot dimension index (e.g. range index). 
		 * @return A <code>boolean</code> indicating if the plot grid is
		 * visible.
		 */
		public boolean isGridVisible(int index) {
			index = Math.min(gridVisible.length-1, Math.max(0, index));
			return gridVisible[index];
		}

		/**
		 * Sets a named plot series with the given value, color, label
		 * type and range index.
		 * @param name a series name to be used. If this name exists already 
		 * in the list of series, then the previous entry is replaced. If
		 * null value is specified as color, then the series is removed.
		 * @param value a series value associated with the given name. 
		 * @param color a color associated with the given name.
		 * @param labelType a <code>int</code> value, which should be <code>
		 * NONE</code>, <code>NAME</code>, <code>VALUE</code> or <code>
		 * NAME_AND_VALUE</code> to indicate which kinds of labels should
		 * be shown.
		 * @param rangeIndex the actual value's range to which this value
		 * refers to.
		 */
		public void setSeries(String name, double value, 
					     Color color, int labelType, int rangeIndex) {
			// A null color removes the name from all five tables. Otherwise all five are written,
			// so they always hold the same keys.
			if (color == null) {
				seriesNames.remove(name);
				seriesValues.remove(name);
				seriesColors.remove(name);
				labelTypes.remove(name);
				seriesIndices.remove(name);
			} else {
				seriesNames.put(name, name);
				seriesValues.put(name, new Double(value));
				seriesColors.put(name, color);
				labelTypes.put(name, new Integer(labelType));
				seriesIndices.put(name, new Integer(rangeIndex));
			}
		}

		/**
		* Returns the label of the given series according to its label
		* type.
		* @param series a series name.
		* @return the series label.
		*/
		String formatSeriesLabel(String series) {
			String result = "";

			// An unknown series name throws NullPointerException when its entry is unboxed.
			int t = ((Integer)labelTypes.get(series)).intValue();
			int i = ((Integer)seriesIndices.get(series)).intValue();

			// Value.
			double v = ((Double)seriesValues.get(series)).doubleValue();
			// The chart must be a ChartCanvas here, or the cast throws.
			String value = ((ChartCanvas)chart).formatSampleValue(0, v);

			String labelPrefix = chart.getStringProperty("rangeLabelPrefix");
			String labelPostfix = chart.getStringProperty("rangeLabelPostfix");

			// Prefix and postfix wrap only the value, never the series name.
			if (labelPrefix != null) value = labelPrefix + value;
			if (labelPostfix != null) value += labelPostfix;

			switch (t) {
			case NONE:
				result = "";
				break;
			case NAME:
				result = series;
				break;
			case VALUE:
				result = value;
				break;
			case NAME_AND_VALUE:
				// The series' range index selects the side. Position 0 puts the name before the
				// value, and any other position puts it after.
				result = labelPositions[Math.min(labelPositions.length-1, Math.max(0, i))] == 0 ? 
					series + " " + value : value + " " + series;
				break;
			}

			return result;
		}

		/**
		 * Returns a series value previously set via <code>setSeries</code>.
		 * If the series does not exist, <code>0</code> is returned.
		 * @param name the name of the series. This should be an exact match
		 * of a name for which values have been set.
		 * @return the value in the list of series having the given name,
		 * or <code>0</code> if it does not exist. 
		 * @see #setSeries
		 */
		public double getSeriesValue(String name) {
			if (seriesValues.get(name) != null)
				return ((Double)seriesValues.get(name)).doubleValue();
			else return 0;
		}

		/**
		 * Sets the direction, clamped to the range -1 to 1.
		 * @param direction data direction.
		 */
		public void setDirection(int direction) {
			// -1 is also the unset value after construction and reset.
			this.direction = Math.min(1, Math.max(-1, direction));
		}

		/**
		 * Returns the direction, -1 if not set.
		 */
		public int getDirection() {
			return direction;
		}

		/** 
		 * Sets the dimension to be locked. When unlocking, the bounds of
		 * the linked dimension (or all dimensions if the link is -1) are
		 * reset to their minimum and maximum values.
		 * @param index plot dimension index (e.g. range index). 
		 * @param locked the value to assign. 
		 */
		public void setLocked(int index, boolean locked) {
			// Locking never grows the arrays. An index past the end locks the last dimension.
			index = Math.min(this.locked.length-1, Math.max(0, index));

			this.locked[index] = locked;

			// Unlocking resets the bounds of the linked dimension, which is not necessarily this
			// one. A link of -1 resets every dimension.
			if (!locked) {
				int linked = linkedIndices[index];

				if (linked == -1) {
					for (int i=0; i<visible.length; i++) {
						setUpperBound(i, getMaxValue(i));
						setLowerBound(i, getMinValue(i));
					}
				} else {
					setUpperBound(linked, getMaxValue(linked));
					setLowerBound(linked, getMinValue(linked));
				}
			}
		}

		/**
		 * Returns true if the given dimension is locked.
		 * @param index plot dimension index (e.g. range index). 
		 * @return true if the given dimension is locked.
		 */
		public boolean isLocked(int index) {
			index = Math.min(this.locked.length-1, Math.max(0, index));
			return locked[index];
		}

		/** 
		 * Sets the scale mode to be used.
		 * @param scaleMode the value to assign, clamped to 0 or 1.
		 */
		public void setScaleMode(int scaleMode) {
			// Any value below 0 becomes 0 and any value above 1 becomes 1. The default is VERTICAL
			// (1).
			this.scaleMode = 
				Math.min(1, Math.max(0, scaleMode));
		}

		/**
		 * Returns the scale mode.
		 * @return the scale mode.
		 */
		public int getScaleMode() {
			return scaleMode;
		}

		/** 
		 * Returns the current label position for the given index.
	 	 * @param index plot dimension index (e.g. range index). 
		 * @return the current label position for the given index.
	 	 */
		int labelPositionAt(int index) {
			// With at most two dimensions, the primary one takes its label side from scaleMode
			// instead of labelPositions.
			return visible.length <= 2 && index == 0 ? scaleMode : 
				labelPositions[index];
		}

		/**
		 * Sets an axis to be linked with another (-1 for default).
		 */
		public void linkAxis(int source, int link) {
			// Both indices are clamped to existing dimensions, so linking never grows the arrays.
			source = Math.min(this.locked.length-1, Math.max(0, source));
			link = Math.min(this.locked.length-1, Math.max(-1, link));

			linkedIndices[source] = link;
		}

		/**
		 * Returns the axis index the specified axis is linked with.
		 * @return the axis index the specified axis is linked with.
		 */
		public int getLinkedAxis(int source) {
			source = Math.min(this.locked.length-1, Math.max(0, source));
			return linkedIndices[source];
		}

		/**
		 * Sets if plots or scale values are logarithmically computed.
		 * @param value the value to assign.
		 */
		public void setLogarithmic(boolean value) {
			if (value != this.logarithmic) this.logarithmic = value;
		}

		/**
		 * Returns true if plots or scale values are logarithmically
		 * computed.
		 * @return true if plots or scale values are logarithmically
		 */
		public boolean isLogarithmic() {
			return logarithmic;
		}

		/** 
		 * Sets the plot data as having custom values.
		 * @param value a <code>boolean</code> indicating if plot has
		 * custom values.
		 */
		public void setCustomized(boolean value) {
			customized = value;
		}

		/** 
		 * Returns a <code>boolean</code> indicating if the plot data has
		 * been customized.
		 * @return a <code>boolean</code> indicating if the plot data has
		 * been customized.
		 */
		public boolean isCustomized() {
			return customized; 
		}

		/** 
		 * Sets the direction of the rule data is shown.
		 * @param alignment <code>HORIZONTAL</code>, or <code>VERTICAL
		 * </code>
		 */
		public void setAlignment(int alignment) {
			if (alignment != this.alignment) {
				// Validation runs only on a change. An invalid value throws and leaves the
				// alignment unchanged.
				if (alignment != HORIZONTAL &&
				    alignment != VERTICAL)
					throw new IllegalArgumentException(
						"Alignment must be HORIZONTAL or VERTICAL");

				this.alignment = alignment;
			}
		}

		/** 
		 * Returns the direction of the rule plot data is shown.
		 * @return <code>HORIZONTAL</code> or <code>VERTICAL</code>
		 */
		public int getAlignment() {
			return alignment;
		}

		/**
		 * Sets the chart plot margins.
		 */
		public void setMargins(int top, int left, int bottom, int right) {
			// The existing Insets is updated in place, so earlier callers of getMargins see the
			// new values.
			margins.top = top;
			margins.left = left;
			margins.bottom = bottom;
			margins.right = right;
		}

		/**
		 * Gets the chart plot margins.
		 */
		public Insets getMargins() {
			// This returns the stored Insets, so changing it changes the plot's margins.
			if (margins != null) return margins;
			else return new Insets(-1, -1, -1, -1);
		}

		/** 
		 * Sets a configuration flag fot the plot data.
		 * @param index flag index.
		 * @param value specifies whether to enable or disable the flag value.
		 */
		public void setFlag(int index, boolean value) {
			// Indices outside the four flags are ignored, and isFlag reports false for them.
			if (index >= 0 && index < flags.length) flags[index] = value;
		}

		/** 
		 * Returns a configuration flag value fot the plot data.
		 * @param index flag index.
		 * @return <code>boolean</code> indicating if the flag is enabled or not.
		 */
		public boolean isFlag(int index) {
			if (index >= 0 && index < flags.length) 
				return flags[index];
			else return false;
		}

		/**
		 * Sets the number format for a given range.
	 	 * @param index plot dimension index (e.g. range index). 
		 * @param format the number format.
		 */
		public void setFormat(int index, NumberFormat format) {
			ensureCapacity(visible.length, index+1);
	    	formats[index] = format;
		}

		/**
		 * Returns the number format for a given range.
	 	 * @param index plot dimension index (e.g. range index). 
		 * @return the number format.
		 */
		public NumberFormat getFormat(int index) {
			if (index >= 0 && index < formats.length) 
	    		return formats[index];
			else return null;
		}

		/**
		 * Format specified value.
		 * @param index plot dimension index (e.g. range index). 
		 * @param v value to format.
		 * @return the formatted value, or null if no format is set.
		 */
		public String formatValue(int index, double v) {
			NumberFormat format = getFormat(index);
			// Zero always formats with no decimals.
			int decimals = v != 0 ? computeDecimals(index) : 0;

			if (format != null) 
			{
				// This changes the stored NumberFormat itself, so the digit settings remain until
				// the next call.
				format.setMaximumFractionDigits(decimals);
				format.setMinimumFractionDigits(decimals);

				StringBuffer s = format.format(v, new StringBuffer(), 
							       new FieldPosition(NumberFormat.FRACTION_FIELD));

				if (s != null) return s.toString();
			}

			// With no format for the index, callers get null rather than a default text.
			return null;
		}

		/**
		 * Pads up the arrays to be of exactly the given new size. 
		 * If the given new size is not greater than the old size, then
		 * the function does nothing.
		 */
		private void ensureCapacity(int oldSize, int newSize) {
			// Every per-dimension array is grown here in one pass, so they always keep the same
			// length. Callers pass whichever array's length as oldSize and rely on that. size()
			// reads visible.length.
			if (newSize > oldSize) {
				boolean[] booleans = new boolean[newSize];

				System.arraycopy(visible, 0, booleans, 0, visible.length);

				visible = booleans;

				int[] labelPositions = new int[newSize];

				System.arraycopy(this.labelPositions, 
						 0, labelPositions, 
						 0, 
						 this.labelPositions.length);

				this.labelPositions = labelPositions;

				// Sets default for the second axis.
				if (oldSize == 1) this.labelPositions[1] = 1;

				double[] values = new double[newSize];

				System.arraycopy(maxValues, 0, values, 0, 
						 maxValues.length);

				// New dimensions start with a 0 to 100 range, matching the first dimension's
				// defaults. minValues and lowerBounds get their 0 from Java's zero fill.
				for (int i=maxValues.length; i<values.length; i++)
					values[i] = 100;

				maxValues = values;

				values = new double[newSize];

				System.arraycopy(minValues, 0, values, 0, 
						 minValues.length);

				minValues = values;

				values = new double[newSize];

				System.arraycopy(upperBounds, 0, values, 0, 
						 upperBounds.length);

				for (int i=upperBounds.length; i<values.length; i++)
					values[i] = 100;

				upperBounds = values;

				values = new double[newSize];

				System.arraycopy(lowerBounds, 0, values, 0, 
						 lowerBounds.length);

				lowerBounds = values;

				values = new double[newSize];

				System.arraycopy(scaleValues, 
						 0, values,      
						 0, 
						 scaleValues.length);

				scaleValues = values;

				int[] ints = new int[newSize];

				System.arraycopy(decimals, 
						 0, ints,      
						 0, 
						 decimals.length);

				decimals = ints;

				booleans = new boolean[newSize];

				System.arraycopy(locked, 0, booleans, 0, locked.length);

				locked = booleans;

				ints = new int[newSize];

				System.arraycopy(linkedIndices, 
						 0, ints,      
						 0, 
						 linkedIndices.length);

				// A new dimension is linked to itself, so unlocking it resets only its own bounds.
				for (int i=linkedIndices.length; i<ints.length; i++)
					ints[i] = i;

				linkedIndices = ints;

				Color[] colors = new Color[newSize];

				System.arraycopy(this.colors, 0, colors, 0, 
						 this.colors.length);

				this.colors = colors;

				booleans = new boolean[newSize];

				System.arraycopy(gridVisible, 0, booleans, 0, 
						 gridVisible.length);

				// Show grid as default.
				for (int i=gridVisible.length; i<booleans.length; i++)
					booleans[i] = true;

				gridVisible = booleans;

		        NumberFormat[] formats = new NumberFormat[newSize];
		        System.arraycopy(this.formats, 0, formats, 0, this.formats.length);
				this.formats = formats;
			}
		}

		/**
		 * Returns the slot a value falls in when the shown range of the given
		 * dimension is split into count equal slots, held within 0..count-1.
		 */
		int indexOf(int index, double value, int count) {
			double low = getLowerBound(index);
			double high = getUpperBound(index);
			if (high == low || count <= 0) return 0;
			int slot = (int)Math.floor((value-low)/(high-low)*count);
			return Math.max(0, Math.min(count-1, slot));
		}

		/**
		 * Converts a value into pixel co-ordinates.
		 * @param index plot dimension index (e.g. range index).
		 * @param value the value to convert.
		 * @param r the chart canvas bounds.
		 * @return pixel co-ordinate in the chart, or 0 if the bounds of
		 * the dimension are equal.
		 */
		int toPixel(int index, double value, Rectangle r) {
			index = Math.min(this.maxValues.length-1, 
					 Math.max(0, index));
	
			int offset = 0;
			int result = 0;

			// Pixel position of the zero value.
			if (alignment == VERTICAL) {
				// offset is the distance from the top edge down to the zero value. With upper 100,
				// lower -50 and height 300, zero sits 300*100/150 = 200 pixels below r.y.
				if (upperBounds[index] - lowerBounds[index] != 0)
					offset = (int)(r.height*(upperBounds[index] / 
								 (upperBounds[index] - 
								  lowerBounds[index])));

				result = r.y+offset;
			} else {
				if (upperBounds[index] - lowerBounds[index] != 0)
					offset = (int)(r.width*(upperBounds[index] / 
								(upperBounds[index]-
								 lowerBounds[index])));

				// Horizontally the zero point is measured in from the right edge. With upper 100,
				// lower -50 and width 300 it lies at r.x + 100, and value 50 maps to r.x + 200.
				result = r.x+r.width-offset;
			}

			int pixel = 0;

			// A zero span leaves the pixel at 0 for both alignments.
			if (upperBounds[index] - lowerBounds[index] != 0) {
				if (alignment == VERTICAL) {
					// Values move up from the zero line by height/span pixels per unit. In the
					// example above, value 50 maps to r.y + 200 - 300*50/150 = r.y + 100.
					pixel = (int)(result-r.height*
						       (value / 
							(upperBounds[index] - 
							 lowerBounds[index])));
				} else {
					pixel = (int)(result+r.width*
						       (value / 
							(upperBounds[index] - 
							 lowerBounds[index])));
				}
			}
	
			return pixel;
		}
}
