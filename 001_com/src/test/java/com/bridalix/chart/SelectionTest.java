/*
 * Checks which selection calls fire ItemEvents and what they leave selected. A listener added
 * before each test records every event it fires.
 */
package com.bridalix.chart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Selection rules: which calls fire item events, and what stays selected. */
class SelectionTest {

    private BarSeries chart;
    private List<ItemEvent> events;

    @BeforeEach
    void chart() {
        chart = Shown.bars();
        events = new ArrayList<>();
        chart.addItemListener(events::add);
    }

    @Test
    void programmaticSelectionFiresNoEvents() {
        // selectItemAt changes the selection without firing events. It also marks series 1 as
        // highlighted and records sample 2 as the selected sample.
        chart.selectItemAt(1, 2, true, false);
        assertTrue(chart.isSelected(1, 2));
        assertTrue(((Chart) chart).highlighted[1]);
        assertEquals(2, chart.getSelectedSample());
        chart.selectItemAt(1, -1, false, false);
        assertFalse(chart.isSelected(1, 2));
        assertEquals(0, events.size());
    }

    @Test
    void selectSampleSelectsAndKeepsTheWindow() {
        // selectSample selects the sample and fires SELECTED, but leaves the visible sample window
        // as it was.
        int[] window = chart.getRange().clone();
        chart.selectSample(0, 1);
        assertTrue(chart.isSelected(0, 1));
        assertArrayEquals(window, chart.getRange());
        assertEquals(ItemEvent.SELECTED, events.get(0).getStateChange());
    }

    @Test
    void aWholeSeriesIsSelectedAsOneItemAndDeselectingItClearsTheSelection() {
        // Index -1 selects the whole series as a single item. The item's kind is the series, its
        // index is -1, and its label is the series name.
        chart.selectAt(1, -1, true);
        LabeledValue item = (LabeledValue) events.get(0).getItem();
        assertEquals(1, item.getKind());
        assertEquals(-1, item.getIndex());
        assertEquals("B", item.getLabel());
        assertTrue(chart.isSelected(1, 0) && chart.isSelected(1, 2) && !chart.isSelected(0, 0));

        chart.selectAt(1, -1, false);
        assertEquals(ItemEvent.DESELECTED, events.get(1).getStateChange());
        // Deselecting everything when nothing is selected fires no event, and getSelectedObjects
        // then returns null.
        chart.selectAt(-1, -1, false);
        assertEquals(2, events.size());
        assertEquals(null, chart.getSelectedObjects());
    }
}
