/*
 * Tests the chart's named property store. Unset names fall back to defaults, and set values are
 * read back as strings, integers or fonts through the typed getters.
 */
package com.bridalix.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;

import org.junit.jupiter.api.Test;

class PropertyTest {

    private final BarSeries chart = Shown.bars();

    @Test
    void unsetPropertiesHaveDefaults() {
        // Unset names give null for text and 0 for numbers. Named fonts have defaults, with the
        // title font bold, but an unknown name gives no font.
        assertNull(chart.getStringProperty("rangeAxisLabel"));
        assertEquals(0, chart.getIntProperty("valueLabelAngle"));
        assertTrue(chart.getFontProperty("titleFont").isBold());
        String[] fonts = {"legendFont", "floatingLabelFont", "font", "rangeLabelFont",
            "rangeAxisLabelFont", "sampleAxisLabelFont", "sampleLabelFont", "barLabelFont"};
        for (int i = 0; i < fonts.length; i++) {
            assertNotNull(chart.getFontProperty(fonts[i]), fonts[i]);
        }
        assertNull(chart.getFontProperty("someLabel"));
    }

    @Test
    void setPropertiesAreReadAsTextNumbersAndFonts() {
        chart.setProperty("rangeAxisLabel", "Units");
        // Surrounding spaces are trimmed before parsing, and text that is not a number reads as 0.
        chart.setProperty("valueLabelAngle", " 45 ");
        chart.setProperty("barLabelAngle", "steep");
        // A font is given as name-style-size, so this one reads back as bold, size 14.
        chart.setProperty("legendFont", "Serif-BOLD-14");
        assertEquals("Units", chart.getStringProperty("rangeAxisLabel"));
        assertEquals(45, chart.getIntProperty("valueLabelAngle"));
        assertEquals(0, chart.getIntProperty("barLabelAngle"));
        Font f = chart.getFontProperty("legendFont");
        assertEquals(Font.BOLD, f.getStyle());
        assertEquals(14, f.getSize());
        // Setting null removes the property again.
        chart.setProperty("rangeAxisLabel", null);
        assertNull(chart.getStringProperty("rangeAxisLabel"));
    }
}
