/*
 * Lays out, paints and scrolls a chart's legend. layout counts the entries to show, fills a grid
 * column by column, records each column's width and each row's height, places the legend by its
 * position setting and shrinks the data bounds to make room. paintLegend fits a view window
 * between the plot area and the chart edge, draws the entries shifted by the two scroll fractions,
 * records each entry's rectangle for entryAt, and draws scroll bars when the grid overflows the
 * window. onMouseEvent uses the thumb rectangles saved by the last paint and the grid sizes from
 * layout to step or drag the scroll fractions, then asks the host to repaint.
 */
package com.bridalix.chart;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * Position codes used throughout: 0 is left, 2 is top, 3 is bottom, and any other value, including
 * 1, takes the right-hand branch.
 */
public class LegendView extends ChartPart {
    /**
     * One hit rectangle per label index, filled by paintEntry and searched by entryAt; it is
     * reallocated whenever the label count changes.
     */
    Rectangle[] entryBounds;

    /**
     * Full size of the measured grid, set by layout; it can be larger than viewBounds, and the
     * difference is the scrollable overflow.
     */
    Rectangle legendBounds;
    /**
     * Visible window of the legend, recomputed on each paint by updateViewBounds; drawing is
     * clipped to it.
     */
    Rectangle viewBounds;
    /**
     * Thumb rectangles from the last paintScrollbars call, used by onMouseEvent to hit-test the
     * thumbs and to locate the arrow buttons.
     */
    Rectangle verticalThumb;
    Rectangle horizontalThumb;
    /**
     * Scroll positions as fractions from 0 (start) to 1 (end) of the overflow; onMouseEvent clamps
     * them to that range.
     */
    double verticalScroll;
    double horizontalScroll;
    private boolean draggingVertical;
    private boolean draggingHorizontal;
    boolean verticallyScrollable;
    boolean horizontallyScrollable;
    private boolean upArrowHot, downArrowHot, leftArrowHot, rightArrowHot;
    /**
     * Per-row heights and per-column widths measured by layout; paintLegend steps through them and
     * arrow clicks snap to their boundaries.
     */
    int[] rowHeights, columnWidths;
    /**
     * Last mouse coordinate of a thumb drag, on the drag axis; it is reset on each drag event so
     * each change is computed from the previous event.
     */
    int dragStart;

    /**
     * Every rectangle starts empty so that layout, paint and mouse code can write to and read from
     * them without null checks.
     */
    public LegendView(Chart c) {
        super(c);
        this.host = c;
        legendBounds = new Rectangle();
        viewBounds = new Rectangle();
        verticalThumb = new Rectangle();
        horizontalThumb = new Rectangle();
    }

    /**
     * Does nothing when the legend is disabled, leaving legendBounds and dataBounds as they were.
     * dataBounds is changed in place: its origin and size shrink by the space the legend takes.
     */
    public void layout(LegendSettings settings, Rectangle dataBounds) {
        if (settings.isEnabled()) {
            int seriesCount = getSeriesCount();
            // Despite the local name, this is the host's labels-visible flag; together with the
            // series count it decides which entries are skipped.
            boolean showEmpty = host.isLabelsVisible();
            int position = settings.getPosition();
            String[] labels = host.getCategoryLabels();

            // With more than one series or visible labels, an entry is dropped only when its
            // series is empty and its label is null or blank; otherwise any blank label drops it.
            int visibleSeries = 0;
            for (int i = 0; i < labels.length; i++) {
                if (seriesCount > 1 || showEmpty) {
                    visibleSeries +=
                        host.isEmptySeries(i)
                            && (i >= labels.length || labels
                                [i] == null
                                || labels[i].equals(""))
                            ? 0
                            : 1;
                } else {
                    visibleSeries +=
                        (labels[i] == null || labels[i].equals("")) ? 0 : 1;
                }
            }
            int columns = settings.getColumns();
            int complete = 0, remainder = 0;
            int rows;
            // A column setting of 0 means automatic: a single column for the left and right
            // positions, a single row for top and bottom. Math.max keeps at least one row or
            // column, so the size arrays are never empty.
            if (columns == 0) {
                // left and right legends stack vertically
                if (position == 0 || position == 1) {
                    columns = 1;
                    rows = Math.max(visibleSeries, 1);
                } else {
                    rows = 1;
                    columns = Math.max(visibleSeries, 1);
                }
            } else {
                // Fixed column count: the grid fills down each column, and only the first
                // remainder columns get the full row count. For example, 5 entries in 2 columns
                // give complete 2, remainder 1 and 3 rows.
                complete = visibleSeries / columns;
                remainder = visibleSeries % columns;
                rows = (remainder > 0) ? complete + 1 : complete;
            }
            Font entryFont = getNamedFont("legendFont");
            FontMetrics entryMetrics = getFontMetrics(entryFont);
            legendBounds.width = 0;
            legendBounds.height = 0;
            rowHeights = new int[rows];
            columnWidths = new int[columns];
            int row = 0, column = 0;
            // Walks the longer of series and labels; indexes past the label array are skipped by
            // the k >= labels.length checks.
            int len = Math.max(seriesCount, labels.length);
            for (int i = 0; i < len; i++) {
                // A reversed legend visits indexes from the last down, so the first cell holds the
                // highest index.
                int k = settings.isReversed() ? len - i - 1 : i;

                if (seriesCount > 1 || showEmpty) {
                    if (host.isEmptySeries(k)
                        && (k >= labels.length || labels[k]
                            == null
                            || labels[k].equals("")))
                        continue;
                } else {
                    if (k >= labels.length || labels[k] == null || labels[k].equals("")) continue;
                }
                // Moves to the next column when the current one is full, or when it is one of the
                // shorter columns past the remainder. In the 5-entry, 2-column example, column 0
                // takes 3 entries and column 1 wraps after 2. When the last column is full, the
                // loop stops and later entries are not measured.
                if (row == rows || (row == rows - 1 && column >= remainder && remainder > 0)) {
                    row = 0;
                    if (column >= columns - 1) break;
                    ++column;
                }
                // An entry is its image, or a 6-pixel swatch when no image size is known, plus the
                // text, with 12 pixels of padding across. Its height is at least 13 and at least
                // the image height plus 6 and the text height plus 2; these match what paintEntry
                // draws.
                Dimension entryDim = getTextSize(labels[k], entryMetrics);
                Dimension image = getImageSize(settings.getImageName(k));
                image.height = (image.height > 0) ? image.height : 6;
                image.width = (image.width > 0) ? image.width : 6;
                int entryWidth = entryDim.width + image.width + 12;
                int entryHeight = Math.max(image.height + 6, entryDim.height + 2);
                entryHeight = Math.max(entryHeight, 13);

                // Each column is as wide as its widest entry and each row as tall as its tallest,
                // so entries in the same row line up across columns.
                columnWidths[column] = Math.max(columnWidths[column], entryWidth);
                rowHeights[row] = Math.max(rowHeights[row], entryHeight);
                row++;
            }
            // The grid size is the sum of the column widths by the sum of the row heights.
            for (int i = 0; i < columns && i < columnWidths.length; i++) {
                legendBounds.width += columnWidths[i];
            }
            for (int i = 0; i < rows && i < rowHeights.length; i++) {
                legendBounds.height += rowHeights[i];
            }
            // Places the legend against one edge of the chart and takes the same space out of
            // dataBounds. When the legend overflows the space along that edge, 12 pixels (top and
            // bottom) or 9 pixels (left and right) more are taken, the room a scroll bar needs.
            Dimension d = host.getSize();
            switch (position) {
                case 2 : // top
                    // Centred horizontally below the title, if there is one; the title height
                    // comes from the same font measurement used for the title.
                    legendBounds.x = (d.width / 2) - (legendBounds.width / 2);
                    legendBounds.y = 6;
                    if (host.hasTitle()) {
                        Dimension titleDim =
                            getTextSize(
                                host.getTitle(),
                                getFontMetrics(getNamedFont("titleFont")));
                        legendBounds.y = (titleDim != null) ? titleDim.height + 7 : 7;
                    }
                    // The plot moves down by the legend height plus the legend font's descent.
                    dataBounds.y += (legendBounds.height + entryMetrics.getDescent());
                    dataBounds.height -= (legendBounds.height + entryMetrics.getDescent());
                    // The overflow test uses the centred x before it is clamped, so a legend wider
                    // than the chart gives a negative x here and reserves the extra 12 pixels.
                    if (legendBounds.width > (d.width - legendBounds.x - 10)) {
                        dataBounds.y += 12;
                        dataBounds.height -= 12;
                    }

                    // The x position is clamped to a 10-pixel margin only after the overflow test.
                    legendBounds.x = Math.max(legendBounds.x, 10);

                    break;

                case 3 : // bottom
                    legendBounds.x = (d.width / 2) - (legendBounds.width / 2);
                    // Sits 5 pixels above the bottom edge; when it overflows horizontally it moves
                    // up 12 pixels, and the plot shrinks by the same amount.
                    legendBounds.y = d.height - legendBounds.height - 5;
                    dataBounds.height -= (legendBounds.height + 2);
                    if (legendBounds.width > (d.width - legendBounds.x - 10)) {
                        legendBounds.y -= 12;
                        dataBounds.height -= 12;
                    }
                    legendBounds.x = Math.max(legendBounds.x, 10);

                    break;

                case 0 : // left
                    legendBounds.x = 6;
                    legendBounds.y = d.height / 2 - legendBounds.height / 2;
                    // The plot shifts right by the legend width plus a 10-pixel gap, and 9 pixels
                    // more when the legend is taller than the space below its top.
                    dataBounds.x += (legendBounds.width + 10);
                    dataBounds.width -= (legendBounds.width + 10);
                    if (legendBounds.height > (d.height - legendBounds.y - 12)) {
                        dataBounds.x += 9;
                        dataBounds.width -= 9;
                    }

                    legendBounds.y = Math.max(legendBounds.y, 10);

                    break;

                default :
                    // Right or any other position: the legend sits against the right edge, and
                    // only the plot width shrinks, since the plot's x does not move.
                    legendBounds.x = d.width - legendBounds.width - 1;
                    legendBounds.y = d.height / 2 - legendBounds.height / 2;
                    dataBounds.width -= (legendBounds.width + 16);

                    if (legendBounds.height > (d.height - legendBounds.y - 12)) {
                        legendBounds.x -= 9;
                        dataBounds.width -= 9;
                    }

                    legendBounds.y = Math.max(legendBounds.y, 10);

                    break;
            }
        }
    }

    /**
     * Works out the window the legend may use, given the plot area the host now reports. A scroll
     * bar in one direction costs 9 pixels in the other, so each branch trims one side and then
     * re-tests the other. For example, on the right with a 400-pixel-wide chart and a plot ending
     * at x 300, the window starts at x 315 or later and is at most 85 pixels wide; a
     * 120-pixel-wide grid then overflows, and the window loses 9 pixels of height for the
     * horizontal bar.
     */
    private void updateViewBounds(LegendSettings settings) {
        viewBounds = new Rectangle(legendBounds);
        Dimension d = host.getSize();
        Rectangle b = host.getPlotArea();
        switch (settings.getPosition()) {
            case 0 : // left
                // On the left, the window ends 15 pixels before the plot, and moves 9 pixels right
                // when a vertical bar is needed, since that bar is drawn left of the window.
                viewBounds.width = b.x - 15;
                viewBounds.x = legendBounds.x;
                viewBounds.y = legendBounds.y;
                viewBounds.height = d.height - legendBounds.y - 12;
                if (legendBounds.width > viewBounds.width) {
                    viewBounds.height =
                        Math.min(legendBounds.height, viewBounds.height - 9);
                }
                if (legendBounds.height > viewBounds.height) {
                    viewBounds.width =
                        Math.min(legendBounds.width, viewBounds.width - 9);
                    viewBounds.x += 9;
                }
                break;
            case 3 : // bottom
                // The bottom legend is pushed down so it starts at least 6 pixels below the plot
                // area; this changes legendBounds itself, not only the window.
                legendBounds.y =
                    Math.max(legendBounds.y, b.y + b.height + 6);
                viewBounds.y = legendBounds.y;
                viewBounds.width = d.width - legendBounds.x - 9;
                viewBounds.height = d.height - viewBounds.y - 4;
                if (legendBounds.height > viewBounds.height) {
                    viewBounds.width =
                        Math.min(legendBounds.width, viewBounds.width - 9);
                }
                if (legendBounds.width > viewBounds.width) {
                    viewBounds.height =
                        Math.min(legendBounds.height, viewBounds.height - 9);
                }
                break;
            case 2 : // top
                viewBounds.width = d.width - legendBounds.x - 9;
                // The top window is the space above the plot minus 13 pixels, and minus the title
                // height when the host's top margin is not -1 and a title is shown.
                viewBounds.height = b.y - 13;
                if (host.getMargins().top != -1 && host.hasTitle())
                    viewBounds.height -= getTextSize(host.getTitle(), getFontMetrics(
                        getNamedFont("titleFont"))).height;
                if (legendBounds.height > viewBounds.height) {
                    viewBounds.width =
                        Math.min(legendBounds.width, viewBounds.width - 9);
                }
                if (legendBounds.width > viewBounds.width) {
                    viewBounds.height =
                        Math.min(legendBounds.height, viewBounds.height - 9);
                }
                break;
            default :
                viewBounds.x = b.x + b.width + 15;
                viewBounds.x = Math.max(legendBounds.x, viewBounds.x);
                viewBounds.y = legendBounds.y;
                viewBounds.width = d.width - viewBounds.x;
                viewBounds.height = d.height - legendBounds.y - 12;
                if (legendBounds.width > viewBounds.width) {
                    viewBounds.height =
                        Math.min(legendBounds.height, viewBounds.height - 9);
                }
                if (legendBounds.height > viewBounds.height) {
                    viewBounds.width =
                        Math.min(legendBounds.width, viewBounds.width - 9);
                }
        }
        // These flags decide whether paintScrollbars draws each bar and whether onMouseEvent
        // reacts at all.
        horizontallyScrollable = legendBounds.width > viewBounds.width;
        verticallyScrollable = legendBounds.height > viewBounds.height;
    }

    /**
     * Returns at once if the graphics, bounds or labels are null. The label array must be the one
     * layout measured, because the grid walk below must visit the same entries in the same order
     * as layout.
     */
    protected void paintLegend(Graphics g, LegendSettings settings, Rectangle dataBounds, String[] labels) {
        if (g == null || dataBounds == null || labels == null) return;
        
        updateViewBounds(settings);
        
        // Clips entry drawing to the window, 2 pixels narrower and 1 pixel taller, so
        // scrolled-away entries are hidden.
        g.setClip(viewBounds.x, viewBounds.y, viewBounds.width - 2, viewBounds.height + 1);
        
        if (entryBounds == null || entryBounds.length != labels.length) {
            entryBounds = new Rectangle[labels.length];
            for (int i = 0; i < entryBounds.length; i++)
                entryBounds[i] = new Rectangle();
        }

        Font entryFont = getNamedFont("legendFont");
        FontMetrics entryMetrics = getFontMetrics(entryFont);
        // Recounts the visible entries with the same rules as layout, to rebuild the same row and
        // column counts.
        int visibleSeries = 0;
        for (int i = 0; i < labels.length; i++) {
            if (getSeriesCount() > 1 || host.isLabelsVisible()) {
                visibleSeries +=
                    host.isEmptySeries(i)
                        && (i >= labels.length || labels[i]
                            == null
                            || labels[i].equals(""))
                        ? 0
                        : 1;
            } else {
                visibleSeries +=
                    (labels[i] == null || labels[i].equals("")) ? 0 : 1;
            }
        }

        int columns = settings.getColumns();
        int position = settings.getPosition();
        int rows, complete = 0, remainder = 0;

        if (columns == 0) {
            if (position == 0 || position == 1) {
                columns = 1;
                rows = visibleSeries;
            } else {
                rows = 1;
                columns = visibleSeries;
            }
        } else {
            complete = visibleSeries / columns;
            remainder = visibleSeries % columns;
            rows = (remainder > 0) ? complete + 1 : complete;
        }

        g.setFont(getNamedFont("legendFont"));
        // Scrolling shifts the grid back by its fraction of the overflow. For example, a
        // 200-pixel-tall grid in a 120-pixel window with verticalScroll 0.5 starts 40 pixels above
        // the window's top.
        int x = viewBounds.x;
        int y = legendBounds.y + 1;

        if (legendBounds.width > viewBounds.width) {
            x -= (int) (horizontalScroll * (legendBounds.width - viewBounds.width));
        }
        if (legendBounds.height > viewBounds.height) {
            y -= (int) (verticalScroll * (legendBounds.height - viewBounds.height));
        }

        int row = 0, column = 0;
        int len = Math.max(getSeriesCount(), labels.length);

        for (int i = 0; i < len; i++) {
            int k = settings.isReversed() ? len - i - 1 : i;
            if (getSeriesCount() > 1 || host.isLabelsVisible()) {
                if (host.isEmptySeries(k)
                    && (k >= labels.length || labels[k] == null ||
                    labels[k].equals(""))) continue;
            } else {
                if (k >= labels.length || labels[k] == null || labels[k].equals("")) continue;
            }
            // The wrap test must match layout's, or entries will not line up with the measured
            // columnWidths and rowHeights.
            if (row == rows || (row == rows - 1 && column >= remainder && remainder > 0)) {
                if (columnWidths != null && column < columnWidths.length)
                    x += columnWidths[column];
                // Each new column starts again at the top of the grid, with the same vertical
                // scroll offset applied.
                y = legendBounds.y + 1;
                if (legendBounds.height > viewBounds.height) {
                    y -= (int) (verticalScroll * (legendBounds.height - viewBounds.height));
                }
                row = 0;
                if (column >= columns - 1) break;
                ++column;
            }
            paintEntry(g, settings, k, x, y, labels[k], entryMetrics);

            // Advances by the measured height of this row, so all columns share the same row
            // lines.
            if (rowHeights != null)
                y += rowHeights[row];
            row++;
        }
        // Opens the clip to a large area before painting the scroll bars, which lie outside the
        // window.
        g.setClip(0, 0, 10000, 10000);
        paintScrollbars(g, settings);
    }
    
    /**
     * Draws one entry at (x, y) and records its rectangle in entryBounds[k]. A named image of
     * known size is drawn as it is; otherwise a 6-pixel swatch in the series colour, outlined in
     * black, stands in for it.
     */
    protected void paintEntry(Graphics g, LegendSettings settings, int k, int x, int y, String label, FontMetrics entryMetrics) {
        final int IMAGE_SIZE = 6;
        
        String entryImage = settings.getImageName(k);
        Dimension imageDim = getImageSize(entryImage);
        imageDim.height = (imageDim.height > 0) ? imageDim.height : IMAGE_SIZE;
        imageDim.width = (imageDim.width > 0) ? imageDim.width : IMAGE_SIZE;

        // The image or swatch sits 3 pixels below the cell top, matching the 6 pixels of height
        // padding layout allows.
        y += 3;
            
        Dimension actualImageDim = getImageSize(entryImage);
        if (entryImage != null && actualImageDim.height > 0 && actualImageDim.width > 0) {
            Image image = host.getNamedImage(entryImage);
            if (image != null) {
                g.drawImage(image, x, y, host);
            }
        } else {
            Color color = host.getEffectiveColor(k);
            if (color != null) g.setColor(color);
            g.fillRect(x, y, IMAGE_SIZE, IMAGE_SIZE);
            g.setColor(Color.black);
            g.drawRect(x, y, IMAGE_SIZE, IMAGE_SIZE);
        }

        // The text uses the host foreground unless the settings give a colour for this entry.
        g.setColor(host.getForeground());
        Color color = settings.getColorAt(k);
        if (color != null) g.setColor(color);
        
        Dimension entryDim = getTextSize(label, entryMetrics);
        int imageHeight = (imageDim.height > 0) ? imageDim.height : IMAGE_SIZE;
        // raise the text when the image is shorter than the font
        int baseLine = y + entryMetrics.getMaxAscent()
            - (imageHeight < (entryMetrics.getMaxAscent() - entryMetrics.getDescent())
                ? entryMetrics.getDescent() + 1
                : 0);
        // The text starts 6 pixels right of the image; this with the 3-pixel left inset and the
        // 3-pixel right margin makes up the 12 pixels layout added to each width.
        drawText(
            g,
            label,
            x + imageDim.width + 6,
            baseLine,
            entryDim,
            -1,
            0,
            false);

        Rectangle er = entryBounds[k];
        
        // The hit rectangle reaches 3 pixels left of the image and spans the entry width layout
        // measured; its top is 1 pixel higher when the text was raised.
        er.x = x - 3;
        er.y = (imageHeight < (entryMetrics.getMaxAscent() - entryMetrics.getDescent()) ? y - 4 : y - 3);
        er.width = entryDim.width + x + imageDim.width + 6 - x + 6;
        er.height = Math.max(imageDim.height + 5, entryDim.height + 2);
        er.height = Math.max(er.height, IMAGE_SIZE + 6);

        // A highlighted entry gets an outline, drawn with a slightly wider clip so the outline's
        // left and lower edges show, then the clip is set back to the one paintLegend uses.
        if (k >= 0 && k < host.highlighted.length && host.highlighted[k]) {
            g.setClip(viewBounds.x - 3, viewBounds.y, viewBounds.width + 1, viewBounds.height + 3);
            g.setColor(host.getForeground());
            g.drawRect(er.x, er.y, er.width, er.height);
            g.setClip(viewBounds.x, viewBounds.y, viewBounds.width - 2, viewBounds.height + 1);
        }
    }
    
    /**
     * Draws each bar only when its flag is set and the window is big enough, over 25 pixels tall
     * or 26 wide. A bar is a groove of a dark and a light line, two 8-pixel bevelled arrow
     * buttons, and a thumb. A hot button is drawn pressed, with its arrow moved 1 pixel.
     */
    private void paintScrollbars(Graphics g, LegendSettings settings) {
        if (verticallyScrollable && viewBounds.height > 25) {
            int y = viewBounds.y;
            int x = viewBounds.x + viewBounds.width - 2;
            // The vertical bar normally sits at the window's right edge, but at position 0 it sits
            // to the left of the window, in the 9 pixels updateViewBounds kept free.
            if (settings.getPosition() == 0)
                x = viewBounds.x - 13;

            g.setColor(host.getBackground().darker());
            g.drawLine(x + 4, y, x + 4, y + viewBounds.height);
            g.setColor(host.getBackground().brighter());
            g.drawLine(x + 5, y, x + 5, y + viewBounds.height);

            drawBevel(g, Color.lightGray, x, y, 8, 8, upArrowHot);

            y += upArrowHot ? 1 : 0;
            g.setColor(Color.black);
            // Three short lines of 1, 3 and 5 pixels draw the arrow triangle.
            g.drawLine(x + 4, y + 3, x + 4, y + 3);
            g.drawLine(x + 3, y + 4, x + 5, y + 4);
            g.drawLine(x + 2, y + 5, x + 6, y + 5);

            y = viewBounds.y + viewBounds.height - 8;
            drawBevel(g, Color.lightGray, x, y, 8, 8, downArrowHot);

            y += downArrowHot ? 1 : 0;
            g.setColor(Color.black);
            g.drawLine(x + 4, y + 5, x + 4, y + 5);
            g.drawLine(x + 3, y + 4, x + 5, y + 4);
            g.drawLine(x + 2, y + 3, x + 6, y + 3);

            // The track is the window height less 18 pixels for the two buttons. The thumb is
            // scaled by how much of the grid shows, at least 8 pixels. For example, with a
            // 120-pixel window and a 200-pixel grid the track is 102, the thumb is 61, and a
            // scroll of 0.5 puts the thumb 20 pixels down a 41-pixel travel.
            int pixelsAvailable = viewBounds.height - 18;
            int thumbHeight = Math.max(viewBounds.height * pixelsAvailable
                / legendBounds.height, 8);
            y = viewBounds.y + 9 + (int)(verticalScroll * (pixelsAvailable - thumbHeight));
            drawBevel(g, Color.lightGray, x, y, 8, thumbHeight, false);
            // The saved thumb is what onMouseEvent hit-tests, so mouse handling matches the last
            // paint.
            verticalThumb.x = x;
            verticalThumb.y = y;
            verticalThumb.height = thumbHeight;
            verticalThumb.width = 8;
        }
        if (horizontallyScrollable && viewBounds.width > 26) {
            int x = viewBounds.x - 1;
            int y = viewBounds.y + viewBounds.height + 1;

            g.setColor(host.getBackground().darker());
            g.drawLine(x, y + 4, x + viewBounds.width - 2, y + 4);
            g.setColor(host.getBackground().brighter());
            g.drawLine(x, y + 5, x + viewBounds.width - 2, y + 5);

            drawBevel(g, Color.lightGray, x, y, 8, 8, leftArrowHot);

            x += leftArrowHot ? 1 : 0;
            g.setColor(Color.black);
            g.drawLine(x + 3, y + 4, x + 3, y + 4);
            g.drawLine(x + 4, y + 3, x + 4, y + 5);
            g.drawLine(x + 5, y + 2, x + 5, y + 6);

            x = viewBounds.x + viewBounds.width - 10;
            drawBevel(g, Color.lightGray, x, y, 8, 8, rightArrowHot);

            x += rightArrowHot ? 1 : 0;
            g.setColor(Color.black);
            g.drawLine(x + 5, y + 4, x + 5, y + 4);
            g.drawLine(x + 4, y + 3, x + 4, y + 5);
            g.drawLine(x + 3, y + 2, x + 3, y + 6);

            // Same scaling on the horizontal axis: the track is the width less 19 pixels, and the
            // thumb starts 8 pixels in from the window's left edge.
            int pixelsAvailable = viewBounds.width - 19;
            int thumbWidth = Math.max(viewBounds.width * pixelsAvailable / legendBounds.width, 8);
            x = viewBounds.x + 8 + (int)(horizontalScroll * (pixelsAvailable - thumbWidth));
            drawBevel(g, Color.lightGray, x, y, thumbWidth, 8, false);
            horizontalThumb.x = x;
            horizontalThumb.y = y;
            horizontalThumb.height = 8;
            horizontalThumb.width = thumbWidth;
        }
    }
    
    /**
     * Returns the first label index whose recorded rectangle contains the point, or -1 when
     * nothing was painted yet, the legend is disabled, or the point is outside the visible window.
     */
    public int entryAt(Point mp, LegendSettings settings) {
        if (entryBounds == null || !settings.isEnabled()) return -1;
        if (viewBounds.contains(mp)) {
            for (int i = 0; i < entryBounds.length; i++)
                if (entryBounds[i] != null && entryBounds[i].contains(mp))
                    return i;
        }
        return -1;
    }

    public void onMouseEvent(AWTEvent evt) {
        // Ignores all mouse events when nothing overflows. The event is cast to MouseEvent, so
        // only mouse events may be passed in.
        if (!verticallyScrollable & !horizontallyScrollable) return;
        
        int x = ((MouseEvent)evt).getX();
        int y = ((MouseEvent)evt).getY();
        Rectangle r = verticalThumb;
        // The vertical arrow buttons are found as the top and bottom 8 pixels of the window within
        // the thumb's column; the horizontal ones as the left and right 8 pixels within the
        // thumb's row. Both use thumb rectangles from the last paint.
        boolean overVerticalThumb = x >= r.x && x <= r.x + r.width
            && y >= r.y && y <= r.y + r.height;
        boolean overLegendUp = x >= r.x && x <= r.x + r.width
            && y >= viewBounds.y && y <= viewBounds.y + 8;
        boolean overLegendDown = x >= r.x && x <= r.x + r.width
            && y <= viewBounds.y + viewBounds.height && y >= viewBounds.y
                + viewBounds.height - 8;
        r = horizontalThumb;
        boolean overHorizontalThumb = y >= r.y && y <= r.y + r.height
            && x >= r.x && x <= r.x + r.width;
        boolean overLegendLeft = y >= r.y && y <= r.y + r.height
            && x >= viewBounds.x && x <= viewBounds.x + 8;
        boolean overLegendRight = y >= r.y && y <= r.y + r.height
            && x <= viewBounds.x + viewBounds.width && x >= viewBounds.x
                + viewBounds.width - 8;

        if (overVerticalThumb || overHorizontalThumb)
            host.cursorType = handCursor;
        switch (evt.getID()) {
            case MouseEvent.MOUSE_PRESSED :
                // A press marks the arrow under the mouse as hot, so the next paint draws it
                // pressed, and starts a drag or takes one scroll step.
                upArrowHot = overLegendUp;
                downArrowHot = overLegendDown;
                leftArrowHot = overLegendLeft;
                rightArrowHot = overLegendRight;
                if (overVerticalThumb || overHorizontalThumb || overLegendUp
                    || overLegendDown || overLegendLeft || overLegendRight)
                    host.dirty = true;
                if (overVerticalThumb) {
                    draggingVertical = true;
                    dragStart = y;
                } else if (overHorizontalThumb) {
                    draggingHorizontal = true;
                    dragStart = x;
                } else if (overLegendUp) {
                    // Steps up one row. value is the distance from the bottom-most scroll
                    // position; row heights are summed from the last row until they pass it, and
                    // the scroll snaps to that boundary. For example, with ten 20-pixel rows, an
                    // 80-pixel overflow and scroll 0.5, value is 40, the sums 20, 40, 60 stop at
                    // 60, and the scroll becomes 1 - 60/80 = 0.25. If no sum passes value, the
                    // scroll does not change.
                    long value =
                        Math.round(
                            (1 - verticalScroll)
                                * (legendBounds.height - viewBounds.height));
                    int total = 0;
                    for(int i = rowHeights.length - 1; i >= 0; i--) {
                        total += rowHeights[i];
                        if(total > value) {
                            value = total;
                            break;
                        }
                    }
                    verticalScroll =
                        1
                            - (double) value
                                / (legendBounds.height
                                    - viewBounds.height);
                    verticalScroll = Math.max(verticalScroll, 0);
                } else if (overLegendDown) {
                    // Steps down one row in the same way, summing from the first row; in the
                    // example above, scroll 0.5 becomes 60/80 = 0.75, clamped at 1.
                    long value =
                        Math.round(
                            verticalScroll
                                * (legendBounds.height - viewBounds.height));
                    int total = 0;
                    for(int i = 0; i < rowHeights.length; i++) {
                        total += rowHeights[i];
                        if(total > value) {
                            value = total;
                            break;
                        }
                    }
                    verticalScroll =
                        (double) value
                            / (legendBounds.height - viewBounds.height);
                    verticalScroll = Math.min(verticalScroll, 1);
                } else if (overLegendLeft) {
                    // The left and right arrows step by column widths in the same way, on
                    // horizontalScroll.
                    long value =
                        Math.round(
                            (1 - horizontalScroll)
                                * (legendBounds.width - viewBounds.width));
                    int total = 0;
                    for (int i = columnWidths.length - 1; i >= 0; i--) {
                        total += columnWidths[i];
                        if (total > value) {
                            value = total;
                            break;
                        }
                    }
                    horizontalScroll =
                        1
                            - (double) value
                                / (legendBounds.width
                                    - viewBounds.width);
                    horizontalScroll = Math.max(horizontalScroll, 0);
                } else if (overLegendRight) {
                    long value =
                        Math.round(
                            horizontalScroll
                                * (legendBounds.width - viewBounds.width));
                    int total = 0;
                    for(int i = 0; i < columnWidths.length; i++) {
                        total += columnWidths[i];
                        if(total > value) {
                            value = total;
                            break;
                        }
                    }
                    horizontalScroll =
                        (double) value
                            / (legendBounds.width - viewBounds.width);
                    horizontalScroll = Math.min(horizontalScroll, 1);
                }
                host.dirty = true;
                host.repaint();
                break;
            case MouseEvent.MOUSE_RELEASED :
                // Release clears every pressed arrow and ends any drag.
                upArrowHot = false;
                downArrowHot = false;
                leftArrowHot = false;
                rightArrowHot = false;
                draggingVertical = false;
                draggingHorizontal = false;
                host.dirty = true;
                host.repaint();
                break;
            case MouseEvent.MOUSE_DRAGGED :
                if (draggingVertical) {
                    host.cursorType = handCursor;
                    // Turns the mouse movement into a scroll change by dividing by the thumb's
                    // free travel, computed as in paintScrollbars. With a 41-pixel travel, a
                    // 10-pixel drag adds about 0.24. The result is clamped to 0 to 1, and
                    // dragStart moves to the current position so the next event adds only the new
                    // movement.
                    int pixelsAvailable = viewBounds.height - 18;
                    int thumbHeight = Math.max(viewBounds.height * pixelsAvailable
                        / legendBounds.height, 8);
                    double scrollChange = (double)(y - dragStart) / 
                        (pixelsAvailable - thumbHeight);
                    verticalScroll = Math.min(Math.max(verticalScroll + scrollChange, 0), 1);
                    dragStart = y;
                } else if (draggingHorizontal) {
                    host.cursorType = handCursor;
                    int pixelsAvailable = viewBounds.width - 19;
                    int thumbWidth = Math.max(viewBounds.width * pixelsAvailable / legendBounds.width, 8);
                    double scrollChange = (double)(x - dragStart) /
                        (pixelsAvailable - thumbWidth);
                    horizontalScroll = Math.min(Math.max(horizontalScroll + scrollChange, 0), 1);
                    dragStart = x;
                }
                host.dirty = true;
                host.repaint();
        }
    }
}
