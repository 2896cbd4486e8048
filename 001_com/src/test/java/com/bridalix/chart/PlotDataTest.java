/*
 * Tests for PlotData, the value-axis state of a bar chart: the shown bounds and their locking, the
 * rounded maximum, axis markers, tick positions, decimals, and value-to-pixel mapping. They use
 * the two-series sample chart from Shown.
 */
package com.bridalix.chart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

class PlotDataTest {

    private final BarSeries chart = Shown.bars();
    private final PlotData plot = chart.getPlotData();

    @Test
    void theShownRangeFollowsTheMaximumUnlessLocked() {
        // Unlocked, the upper bound follows the maximum (80). Once locked, 60 stays when the
        // maximum rises to 90 but is clamped when it falls to 50. A request of 70 above the
        // maximum is clamped to 50, and a request of 10 below the lower bound of 30 is raised to
        // 30. Unlocking restores upper = maximum (50) and lower = 0.
        plot.setMaxValue(0, 80);
        assertEquals(80, plot.getUpperBound(0));
        plot.setLocked(0, true);
        plot.setUpperBound(0, 60);
        plot.setMaxValue(0, 90);
        assertEquals(60, plot.getUpperBound(0));
        plot.setMaxValue(0, 50);
        assertEquals(50, plot.getUpperBound(0));
        plot.setUpperBound(0, 70);
        assertEquals(50, plot.getUpperBound(0));
        plot.setLowerBound(0, 30);
        plot.setUpperBound(0, 10);
        assertEquals(30, plot.getUpperBound(0));
        plot.setLocked(0, false);
        assertEquals(50, plot.getUpperBound(0));
        assertEquals(0, plot.getLowerBound(0));
    }

    @Test
    void theRoundedMaximumComesFromTheLargestValueOrTheStackedSum() {
        // With step 30, the largest value 80 rounds up to 90. Stacked, the largest per-sample sum
        // is 80 + 60 = 140, which rounds up to 150.
        chart.setAxisRangeAt(0, 1, 30);
        assertEquals(90, plot.getMaxValue(0));
        chart.setBarType(BarSeries.BAR_STACKED);
        chart.setAxisRangeAt(0, 1, 30);
        assertEquals(150, plot.getMaxValue(0));
    }

    @Test
    void aNameAndValueMarkerOnAnAxisNotYetThereIsLabelled() {
        chart.addSeriesWithColorAt("limit", 50, Color.red, PlotData.NAME_AND_VALUE, 3);
        assertEquals("limit 50", chart.getAxisLabel("limit"));
    }

    @Test
    void ticksComeFromTheStepOrTheSampleCount() {
        // Step 30 gives ticks at 30, 60 and 90, all below 100. With -1, the range is cut into
        // thirds to match the three samples.
        plot.updateTicksWith(true, 0, 30);
        assertArrayEquals(new double[] {30, 60, 90}, plot.ticks);
        plot.updateTicksWith(true, -1, -1);
        assertArrayEquals(new double[] {100 / 3.0, 200 / 3.0}, plot.ticks, 1e-9);
    }

    @Test
    void decimalsFollowTheRangeWhenSetToMinusOne() {
        // With -1, the decimal count depends on the maximum: 12.25 needs 2, and 1 gets 1.
        plot.setMaxValue(0, 12.25);
        plot.setDecimalsAt(0, -1);
        assertEquals(2, plot.computeDecimals(0));
        plot.setMaxValue(0, 1);
        assertEquals(1, plot.computeDecimals(0));
    }

    @Test
    void valuesMapToPixelsAndSlots() {
        Rectangle r = new Rectangle(10, 20, 100, 200);
        // In a rectangle at y 20 with height 200, 50 of 0..100 maps to 20 + 200 - 100 = 120, and 0
        // maps to the bottom at 220.
        assertEquals(120, plot.toPixel(0, 50, r));
        assertEquals(220, plot.toPixel(0, 0, r));
        plot.setLowerBound(0, 50);
        assertEquals(20, plot.toPixel(0, 100, r));
        // Over 50..100 in 4 slots, 90 falls at (90 - 50) / 50 * 4 = 3.2, which gives slot 3. A
        // value of 10, below the range, gives slot 0.
        assertEquals(3, plot.indexOf(0, 90, 4));
        assertEquals(0, plot.indexOf(0, 10, 4));
    }
}
