/*
 * End-to-end tests of a BarSeries inside a real, visible AWT frame. They cover the drawn pixels,
 * clicking to select, drag zooming and resetting, the range bar, the scroll bar, dragging the
 * right margin, and resizing. Each test builds a chart, shows it through Shown, paints it into an
 * image and reads the colours, or sends synthetic mouse events and checks the chart state and the
 * ItemEvents it fires. Because painting sets the layout, every test paints before it reads bounds.
 */
package com.bridalix.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The chart in a shown frame: drawing, clicking, zooming, scrolling, resizing. */
class ChartTest {

    /**
     * Set by each test when it shows the chart, and disposed after each test, so windows do not
     * pile up between tests.
     */
    private Frame frame;

    @AfterEach
    void close() throws Exception {
        Shown.close(frame);
    }

    @Test
    void drawsBarsRangeAxisSampleLabelsTitleAndLegend() throws Exception {
        BarSeries chart = Shown.bars();
        chart.setTitle("Sales");
        chart.setLabelsEnabled(true);
        chart.setBarLabelStyle(2);
        frame = Shown.show(chart, 500, 350);
        BufferedImage image = Shown.paint(chart);
        Rectangle g = chart.getChartBounds();
        Rectangle bar = chart.getBarBounds(0, 2);
        int blue = chart.getEffectiveColor(0).getRGB();
        int red = chart.getEffectiveColor(1).getRGB();
        int black = Color.black.getRGB();

        // Series A, sample Z holds 80 on a 0..100 axis, so its bar is 0.8 of the graph height,
        // within one pixel.
        assertEquals(0.8 * g.height, bar.height, 1);
        // The inside of the bar, without its right and bottom edge rows, must be solid in the
        // series colour.
        assertEquals((bar.width - 1) * (bar.height - 1),
            Shown.count(image, bar.x + 1, bar.y + 1, bar.width - 1, bar.height - 1, blue));
        // Black pixels left of the graph stand for range labels, those below it for sample labels,
        // and those above it for the title.
        assertTrue(Shown.count(image, 0, g.y, g.x - 1, g.height, black) > 20, "range labels");
        assertTrue(Shown.count(image, g.x, g.y + g.height + 2, g.width, 20, black) > 10,
            "sample labels");
        assertTrue(Shown.count(image, 0, 0, chart.getWidth(), g.y - 1, black) > 20, "title");
        int right = g.x + g.width + 2;
        // The area right of the graph must contain both series colours, which are the legend
        // swatches.
        assertTrue(Shown.count(image, right, 0, chart.getWidth() - right, g.height, blue) > 20);
        assertTrue(Shown.count(image, right, 0, chart.getWidth() - right, g.height, red) > 20);
    }

    @Test
    void clickingBarsSelectsThemAndFiresItemEvents() throws Exception {
        BarSeries chart = Shown.bars();
        List<ItemEvent> events = new ArrayList<>();
        chart.addItemListener(events::add);
        frame = Shown.show(chart, 500, 350);
        Shown.paint(chart);
        Rectangle b = chart.getBarBounds(1, 2);
        int black = Color.black.getRGB();
        // Before selection, the pixel just left of the bar is not black. After the click it is,
        // because the selected bar is drawn with a black mark at its edge.
        assertNotEquals(black, Shown.paint(chart).getRGB(b.x - 1, b.y + b.height / 2));

        Shown.click(chart, b.x + b.width / 2, b.y + b.height / 2);
        assertEquals(1, events.size());
        ItemEvent e = events.get(0);
        assertEquals(ItemEvent.SELECTED, e.getStateChange());
        assertSame(chart, e.getSource());
        LabeledValue v = (LabeledValue) e.getItem();
        assertEquals(1, v.getKind());
        assertEquals(2, v.getIndex());
        // The clicked bar is series B, sample Z, whose value is 60.
        assertEquals(60, v.getDoubleValue());
        assertTrue(chart.isSelected(1, 2));
        assertEquals(black, Shown.paint(chart).getRGB(b.x - 1, b.y + b.height / 2));

        Rectangle a = chart.getBarBounds(0, 0);
        Shown.click(chart, a.x + a.width / 2, a.y + a.height / 2);
        // Clicking another bar fires two events: DESELECTED for the earlier item (the same object)
        // and then SELECTED for the new one.
        assertEquals(3, events.size());
        assertEquals(ItemEvent.DESELECTED, events.get(1).getStateChange());
        assertSame(v, events.get(1).getItem());
        assertEquals(0, ((LabeledValue) events.get(2).getItem()).getIndex());
        assertFalse(chart.isSelected(1, 2));

        Rectangle g = chart.getChartBounds();
        // A click in the empty top-right corner of the graph, above the bars, only deselects.
        Shown.click(chart, g.x + g.width - 3, g.y + 3);
        assertEquals(4, events.size());
        assertEquals(ItemEvent.DESELECTED, events.get(3).getStateChange());
        assertFalse(chart.isSelected(0, 0));
    }

    @Test
    void draggingInTheGraphZoomsTheButtonZoomsOutAndDoubleClickResets() throws Exception {
        BarSeries chart = Shown.bars();
        frame = Shown.show(chart, 500, 350);
        Shown.paint(chart);
        PlotData plot = chart.getPlotData();
        Rectangle g = new Rectangle(chart.getChartBounds());
        int width = chart.getBarBounds(0, 0).width;

        // Dragging from a quarter to three quarters of the graph zooms the value range to about
        // 25..75. The sample range loses a quarter at each end, so each bar becomes about twice as
        // wide.
        Shown.drag(chart, g.x + g.width / 4, g.y + g.height / 4, g.x + g.width * 3 / 4,
            g.y + g.height * 3 / 4);
        Shown.paint(chart);
        assertEquals(75, plot.getUpperBound(0), 3);
        assertEquals(25, plot.getLowerBound(0), 3);
        assertEquals(0.25, chart.zoomPanel.zoomLow, 0.03);
        assertEquals(0.25, chart.zoomPanel.zoomHigh, 0.03);
        assertEquals(2 * width, chart.getBarBounds(0, 0).width, 2);

        // The pause keeps this click from joining the drag's release as a double click.
        Thread.sleep(400);
        // A click 12 pixels inside the graph's top-left corner widens the zoom again, so the upper
        // bound passes 76 and zoomLow drops.
        Shown.click(chart, g.x + 12, g.y + 12);
        assertTrue(plot.getUpperBound(0) > 76);
        assertTrue(chart.zoomPanel.zoomLow < 0.24);

        Thread.sleep(400);
        // Two clicks with no pause count as a double click, which restores the full range of
        // 0..100 and the original bar width.
        Shown.click(chart, g.x + g.width / 2, g.y + 5);
        Shown.click(chart, g.x + g.width / 2, g.y + 5);
        Shown.paint(chart);
        assertEquals(100, plot.getUpperBound(0));
        assertEquals(0, plot.getLowerBound(0));
        assertEquals(width, chart.getBarBounds(0, 0).width);
    }

    @Test
    void theRangeBarSetsTheShownRange() throws Exception {
        BarSeries chart = Shown.bars();
        chart.setRangeBarVisibleAt(0, true);
        frame = Shown.show(chart, 500, 350);
        Shown.paint(chart);
        Rectangle t = new Rectangle(chart.zoomPanel.thumbRects[0]);

        // Dragging the range bar's thumb down from its top by half its height lowers the upper
        // bound to about 50. The lower bound stays at 0.
        Shown.drag(chart, t.x + 3, t.y + 1, t.x + 3, t.y + t.height / 2);
        Shown.paint(chart);
        assertEquals(50, chart.getPlotData().getUpperBound(0), 3);
        // Sample Z of series A (80) is now above the shown range, so its bar reaches the top of
        // the graph.
        assertEquals(chart.getChartBounds().y, chart.getBarBounds(0, 2).y, 1);
        assertEquals(0, chart.getPlotData().getLowerBound(0));
    }

    @Test
    void theScrollBarMovesTheVisibleSamples() throws Exception {
        BarSeries chart = Shown.bars();
        chart.setScrollBarVisible(true);
        frame = Shown.show(chart, 500, 350);
        Shown.paint(chart);
        Rectangle g = new Rectangle(chart.getChartBounds());
        // Dragging over the left half of the graph zooms the samples, which gives the scroll bar
        // room to move.
        Shown.drag(chart, g.x + 5, g.y + 5, g.x + g.width / 2, g.y + g.height - 5);
        Shown.paint(chart);
        double low = chart.zoomPanel.zoomLow;
        int start = chart.getRange()[0];
        Rectangle s = chart.zoomPanel.scrollBounds;

        // A click near the right end of the scroll bar moves the window by one sample, which is a
        // third of the zoom range when there are three samples.
        Shown.click(chart, s.x + s.width - 4, s.y + 4);
        assertEquals(low + 1.0 / 3, chart.zoomPanel.zoomLow, 0.02);
        assertEquals(start + 1, chart.getRange()[0]);
    }

    @Test
    void draggingTheRightEdgeSetsTheRightMargin() throws Exception {
        BarSeries chart = Shown.bars();
        // Flag 1 lets the user drag the graph's right edge.
        chart.getPlotData().setFlag(1, true);
        frame = Shown.show(chart, 500, 350);
        Shown.paint(chart);
        Rectangle g = new Rectangle(chart.getChartBounds());
        int edge = g.x + g.width;

        // The move comes first so that the pointer is already over the edge when the press
        // arrives.
        Shown.mouse(chart, MouseEvent.MOUSE_MOVED, edge, g.y + g.height / 2);
        Shown.mouse(chart, MouseEvent.MOUSE_PRESSED, edge, g.y + g.height / 2);
        Shown.mouse(chart, MouseEvent.MOUSE_DRAGGED, edge - 50, g.y + g.height / 2);
        Shown.mouse(chart, MouseEvent.MOUSE_RELEASED, edge - 50, g.y + g.height / 2);
        Shown.paint(chart);
        // Moving the edge 50 pixels left makes the right margin the chart width minus the new edge
        // position. The graph then ends about one pixel left of that edge.
        assertEquals(chart.getWidth() - edge + 50, chart.getMargins().right);
        assertEquals(edge - 51, chart.getChartBounds().x + chart.getChartBounds().width, 1);
    }

    @Test
    void resizingLaysTheChartOutAgain() throws Exception {
        BarSeries chart = Shown.bars();
        frame = Shown.show(chart, 500, 350);
        Shown.paint(chart);
        int width = chart.getChartBounds().width;
        int bar = chart.getBarBounds(0, 0).width;

        EventQueue.invokeAndWait(() -> frame.setSize(700, 350));
        long end = System.currentTimeMillis() + 5000;
        // The resize is applied asynchronously, so the test polls for up to 5 seconds until the
        // chart has grown.
        while (chart.getWidth() < 650 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Shown.paint(chart);
        // All 200 extra pixels go to the graph width, and the bars widen with it.
        assertEquals(width + 200, chart.getChartBounds().width, 2);
        assertTrue(chart.getBarBounds(0, 0).width > bar);
    }
}
