/*
 * Checks the pixel rectangles that BarSeries computes for bars in normal, stacked and overlapped
 * layouts, hit testing at a point, and relayout after a series is added. The layout helper sets
 * the bar type, size and margins and paints once into an off-screen image, so that bounds exist
 * before any test reads them. Each test then compares getBarBounds or findItemAt against
 * rectangles worked out from the fixed graph.
 */
package com.bridalix.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * Bar bounds on a fixed graph: 400 x 300 with margins top 20, left 40, bottom 30 and right 100
 * give the graph (40, 20, 259, 249); three samples give slots of 86.3 pixels, and a gap ratio of
 * 0.4 leaves 61.7 of each slot to the bars.
 */
class BarGeometryTest {

    private final BarSeries chart = Shown.bars();

    private void layout(int barType) {
        chart.setBarType(barType);
        chart.setSize(400, 300);
        chart.getPlotData().setMargins(20, 40, 30, 100);
        // Bar and graph bounds are only read after this paint, so the layout helper must paint
        // before it asserts anything.
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        chart.paint(g);
        g.dispose();
        assertEquals(new Rectangle(40, 20, 259, 249), chart.getChartBounds());
    }

    @Test
    void normalBarsStandSideBySide() {
        layout(BarSeries.BAR_NORMAL);
        // Values map onto the 249-pixel graph over 0..100, so the bar bottoms sit at 20 + 249 =
        // 269. For example, 20 becomes 50 pixels tall (y 219), 40 becomes 100 (y 169) and 60
        // becomes 150 (y 119). The two series split the 62-pixel group into bars 31 wide, placed
        // side by side.
        assertEquals(new Rectangle(52, 219, 31, 50), chart.getBarBounds(0, 0));
        assertEquals(new Rectangle(83, 169, 31, 100), chart.getBarBounds(1, 0));
        assertEquals(new Rectangle(256, 119, 31, 150), chart.getBarBounds(1, 2));
    }

    @Test
    void stackedBarsStandOnEachOther() {
        layout(BarSeries.BAR_STACKED);
        // Series 1 (40, 100 pixels) sits on top of series 0 (20, 50 pixels), so its top is 219 -
        // 100 = 119. Each bar takes the full group width of 62.
        assertEquals(new Rectangle(52, 219, 62, 50), chart.getBarBounds(0, 0));
        assertEquals(new Rectangle(52, 119, 62, 100), chart.getBarBounds(1, 0));
    }

    @Test
    void overlappedBarsShareTheGroup() {
        layout(BarSeries.BAR_OVERLAPPED);
        // Both bars start at x 52 with the full width 62 and rise from the axis, so the taller bar
        // of series 1 covers the shorter one.
        assertEquals(new Rectangle(52, 219, 62, 50), chart.getBarBounds(0, 0));
        assertEquals(new Rectangle(52, 169, 62, 100), chart.getBarBounds(1, 0));
    }

    @Test
    void aPointFindsTheBarUnderIt() {
        layout(BarSeries.BAR_NORMAL);
        // (90, 200) lies inside series 1's bar at (83, 169, 31, 100). (90, 150) is above that bar,
        // and (45, 260) falls in the gap left of the first bar at x 52.
        assertSame(chart.getSample(1, 0), chart.findItemAt(new Point(90, 200)));
        assertNull(chart.findItemAt(new Point(90, 150)));
        assertNull(chart.findItemAt(new Point(45, 260)));
    }

    @Test
    void aSingleSeriesAndAnAddedSeriesAreLaidOut() {
        BarSeries one = new BarSeries(1, 2, 100, 0);
        one.setSeriesValues(0, new double[] {50, 100});
        one.setSize(400, 300);
        one.getPlotData().setMargins(20, 40, 30, 100);
        one.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
        // With one series, the value 100 fills the whole graph height from y 20, and the bar takes
        // the full group width of 93.
        assertEquals(new Rectangle(188, 20, 93, 249), one.getBarBounds(0, 1));
        int added = one.addSeries("more", false);
        one.setSeriesValues(added, new double[] {10, 20});
        one.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
        // After a second series is added, the group splits into bars 47 wide, and the value 20
        // gives a bar 50 pixels tall.
        assertEquals(new Rectangle(234, 219, 47, 50), one.getBarBounds(1, 1));
    }
}
