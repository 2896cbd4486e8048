package com.bridalix.chart;

import java.awt.Color;

/**
 * Legend options: whether it is shown, where, in how many columns, and explicit entry labels and
 * colors. Position 0 is left, 1 right, 2 top and 3 bottom; 0 columns means automatic.
 */
public class LegendSettings {

    private boolean enabled;
    private int position;
    private int columns;
    private boolean reversed;
    private String[] itemLabels;
    private Color[] itemColors;
    private String[] imageNames;
    private Color[] textColors;

    public LegendSettings() {
        enabled = true;
        position = 1;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getPosition() {
        return position;
    }

    public int getColumns() {
        return columns;
    }

    public boolean isReversed() {
        return reversed;
    }

    /**
     * Per-entry image name, or null for a color swatch.
     */
    public String getImageName(int i) {
        return imageNames != null && i >= 0 && i < imageNames.length ? imageNames[i] : null;
    }

    /**
     * Per-entry text color, or null for the chart foreground.
     */
    public Color getColorAt(int i) {
        return textColors != null && i >= 0 && i < textColors.length ? textColors[i] : null;
    }

    /**
     * Explicit entry labels, or null when the chart's own categories are used.
     */
    public String[] getItemLabels() {
        return itemLabels;
    }

    public Color[] getItemColors() {
        return itemColors;
    }

    /**
     * The color array grows to i + 1 as needed.
     */
    public void setItemColor(int i, Color c) {
        if (itemColors == null || i >= itemColors.length) {
            Color[] n = new Color[i + 1];
            if (itemColors != null) {
                System.arraycopy(itemColors, 0, n, 0, itemColors.length);
            }
            itemColors = n;
        }
        itemColors[i] = c;
    }
}
