/*
 * Unit tests for ChartData, the series-by-sample value table: resizing, per-cell values and their
 * LabeledValue wrappers, appending with or without shifting, per-series extremes, selection, and
 * change tracking. Each test builds a fresh table and checks its state after a sequence of calls.
 */
package com.bridalix.chart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChartDataTest {

    @Test
    void resizingKeepsLeadingValuesAndLabels() {
        ChartData data = new ChartData(2, 3);
        data.setSeriesValues(0, new double[] {1, 2, 3});
        data.setSeriesValues(1, new double[] {4, 5, 6});
        data.setSampleLabels(new String[] {"a", "b", "c"});
        // Growing to four samples keeps the old values and fills the new slot with NaN, and the
        // label array grows to the same length.
        data.setSampleCount(4);
        assertArrayEquals(new double[] {1, 2, 3, Double.NaN}, data.getSeriesValues(0));
        assertEquals(4, data.getSampleLabels().length);
        // Shrinking to two samples cuts every series and the labels to their first two entries.
        // The added third series starts with all NaN, and the names array grows to three.
        data.setSampleCount(2);
        data.setSeriesCount(3);
        assertArrayEquals(new double[] {4, 5}, data.getSeriesValues(1));
        assertArrayEquals(new double[] {Double.NaN, Double.NaN}, data.getSeriesValues(2));
        assertArrayEquals(new String[] {"a", "b"}, data.getSampleLabels());
        assertEquals(3, data.getSeriesNames().length);
    }

    @Test
    void valuesAreLabeledBySeriesAndSampleAndOutOfRangeThrows() {
        ChartData data = new ChartData(2, 3);
        data.setValue(1, 2, 7.5);
        // A sample wrapper reports the series as its kind and the sample as its index.
        LabeledValue v = data.getSample(1, 2);
        assertEquals(1, v.getKind());
        assertEquals(2, v.getIndex());
        // Unset cells hold NaN and have no wrapper. Clearing a whole series with null removes its
        // wrappers as well.
        assertNull(data.getSample(0, 0));
        assertTrue(Double.isNaN(data.getValue(0, 0)));
        data.setSeriesValues(1, null);
        assertNull(data.getSample(1, 2));
        // With 2 series and 3 samples, series 2 and sample 3 are both out of range and throw.
        assertThrows(IllegalArgumentException.class, () -> data.getSample(2, 0));
        assertThrows(IllegalArgumentException.class, () -> data.setValue(0, 3, 1));
    }

    @Test
    void addValueFillsTheSeriesThenShiftsOrGrows() {
        ChartData data = new ChartData(1, 2);
        assertEquals(0, data.addValue(0, 1, true));
        assertEquals(1, data.addValue(0, 2, true));
        // With shifting, once the two slots are full the oldest value is dropped and the new one
        // lands in the last slot (index 1). The remaining sample is renumbered to index 0.
        assertEquals(1, data.addValue(0, 3, true));
        assertArrayEquals(new double[] {2, 3}, data.getSeriesValues(0));
        assertEquals(0, data.getSample(0, 0).getIndex());
        // Without shifting, the series grows by one, and the returned index is the new last slot.
        assertEquals(2, data.addValue(0, 4, false));
        assertArrayEquals(new double[] {2, 3, 4}, data.getSeriesValues(0));
        assertEquals(1, data.addSeries("second", false));
        assertEquals("second", data.getSeriesName(1));
    }

    @Test
    void seriesExtremesSkipUnsetValues() {
        ChartData data = new ChartData(2, 3);
        // NaN is skipped, so the extremes come from -4 and 9. A series that is all NaN reports 0
        // as its maximum.
        data.setSeriesValues(0, new double[] {-4, Double.NaN, 9});
        assertEquals(9, data.getMaximumValue(0));
        assertEquals(-4, data.getMinimumValue(0));
        assertEquals(0, data.getMaximumValue(1));
    }

    @Test
    void selectingOneSampleClearsTheOthers() {
        ChartData data = new ChartData(2, 2);
        data.setSeriesValues(0, new double[] {1, 2});
        data.setSeriesValues(1, new double[] {3, 4});
        // Sample -1 selects every sample of series 1. Selecting one sample with the fourth
        // argument false then clears every other selection, and (-1, -1, false) clears all of
        // them.
        data.setSelected(1, -1, true, false);
        assertTrue(data.isSelected(1, 0) && data.isSelected(1, 1));
        data.setSelected(0, 1, true, false);
        assertTrue(data.isSelected(0, 1));
        assertFalse(data.isSelected(1, 0) || data.isSelected(1, 1) || data.isSelected(0, 0));
        data.setSelected(-1, -1, false, false);
        assertFalse(data.isSelected(0, 1));
    }

    @Test
    void hasDataTellsWhetherItChangedSince() throws Exception {
        ChartData data = new ChartData(1, 1);
        long before = System.currentTimeMillis();
        Thread.sleep(5);
        // after is taken 1 ms past the current time, following a sleep, so the construction time
        // falls before it and hasData(after) is false. The next sleep makes setValue happen later
        // than after, which makes both checks true.
        long after = System.currentTimeMillis() + 1;
        assertFalse(data.hasData(after));
        Thread.sleep(5);
        data.setValue(0, 0, 1);
        assertTrue(data.hasData(after));
        assertTrue(data.hasData(before));
    }
}
