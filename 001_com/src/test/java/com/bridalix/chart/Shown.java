/*
 * Test helper that builds the sample bar chart, shows it in a real AWT frame, paints it into an
 * image and sends it mouse events. AWT work runs on the event thread through invokeAndWait, so
 * each call has finished before the test reads any state. Tests call show before they paint or
 * send events, and close afterwards.
 */
package com.bridalix.chart;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

/** Test helper: a bar chart in a shown frame, painted into an image, driven by mouse events. */
final class Shown {

    /** Two series (A, B) of three samples (X, Y, Z) on 0..100. */
    static BarSeries bars() {
        BarSeries chart = new BarSeries(2, 3, 100, 0);
        chart.setSeriesValues(0, new double[] {20, 50, 80});
        chart.setSeriesValues(1, new double[] {40, 10, 60});
        chart.setSeriesNames(new String[] {"A", "B"});
        chart.setSampleLabels(new String[] {"X", "Y", "Z"});
        return chart;
    }

    static Frame show(Chart chart, int width, int height) throws Exception {
        // A one-element array holds the frame because the lambda cannot assign a local variable.
        Frame[] frame = new Frame[1];
        EventQueue.invokeAndWait(() -> {
            frame[0] = new Frame("chart test");
            frame[0].add(chart);
            frame[0].setSize(width, height);
            frame[0].setVisible(true);
        });
        long end = System.currentTimeMillis() + 5000;
        // Waits until the chart is showing and laid out with a width. If that takes more than 5
        // seconds, the test fails.
        while (!chart.isShowing() || chart.getWidth() == 0) {
            assertTrue(System.currentTimeMillis() < end, "chart not shown");
            Thread.sleep(20);
        }
        return frame[0];
    }

    static void close(Frame frame) throws Exception {
        if (frame != null) {
            EventQueue.invokeAndWait(frame::dispose);
        }
    }

    /** Paints the chart, as AWT would, into an image of its size. */
    static BufferedImage paint(Chart chart) throws Exception {
        // The image matches the chart's current size, so a chart that is not yet laid out would
        // give a zero-sized image.
        BufferedImage image =
            new BufferedImage(chart.getWidth(), chart.getHeight(), BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> {
            Graphics g = image.getGraphics();
            chart.paint(g);
            g.dispose();
        });
        return image;
    }

    static void mouse(Chart chart, int id, int x, int y) throws Exception {
        // Only drag events carry the button-1-down mask, and each event has a click count of 1.
        EventQueue.invokeAndWait(() -> chart.dispatchEvent(new MouseEvent(chart, id,
            System.currentTimeMillis(), id == MouseEvent.MOUSE_DRAGGED
                ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    static void click(Chart chart, int x, int y) throws Exception {
        // The press and release follow each other with no delay, so the chart treats them as a
        // click.
        mouse(chart, MouseEvent.MOUSE_PRESSED, x, y);
        mouse(chart, MouseEvent.MOUSE_RELEASED, x, y);
    }

    /** Presses, drags in two steps and releases later than a click would. */
    static void drag(Chart chart, int x1, int y1, int x2, int y2) throws Exception {
        mouse(chart, MouseEvent.MOUSE_PRESSED, x1, y1);
        mouse(chart, MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2);
        mouse(chart, MouseEvent.MOUSE_DRAGGED, x2, y2);
        // The delay before the release makes it come later than a click would.
        Thread.sleep(150);
        mouse(chart, MouseEvent.MOUSE_RELEASED, x2, y2);
    }

    static int count(BufferedImage image, int x, int y, int width, int height, int rgb) {
        int n = 0;
        // The area is clipped to the image.
        for (int i = Math.max(0, x); i < Math.min(image.getWidth(), x + width); i++) {
            for (int j = Math.max(0, y); j < Math.min(image.getHeight(), y + height); j++) {
                // Only the low 24 bits are compared, so the alpha byte of either colour does not
                // matter.
                n += (image.getRGB(i, j) & 0xffffff) == (rgb & 0xffffff) ? 1 : 0;
            }
        }
        return n;
    }
}
