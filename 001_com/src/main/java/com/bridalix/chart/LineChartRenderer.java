package com.bridalix.chart;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Renderer slot for line charts. OverlayChart only tests for this type when it shifts overlays;
 * this library draws no lines, so every step is empty and nothing is hit.
 */
public class LineChartRenderer extends OverlayChart {

    public LineChartRenderer(Chart host) {
        super(host);
    }

    protected void layoutPlot(Rectangle bounds) {}

    protected Point toPoint(int series, int sample) {
        return null;
    }

    protected void prepareLayout() {}

    protected void layoutChild(Rectangle parent, Rectangle plotSize) {}

    protected void paintPlot(Graphics g, Rectangle parent, Rectangle plotSize) {}

    protected void paintFrame(Graphics g) {}

    protected void paintLabel(Graphics g, String text, Rectangle chartBounds, int i, int j,
                              Font font, FontMetrics metrics) {}
}
