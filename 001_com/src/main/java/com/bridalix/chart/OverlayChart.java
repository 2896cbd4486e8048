/*
 * Abstract base for a chart renderer that lays out and paints a host chart plus an ordered list of
 * overlay renderers drawn on top of it. paint takes the host's chart bounds and zoomed plot
 * bounds, lays out this plot and then every overlay on fresh copies of those bounds shifted by
 * applyOffset. It then paints background, title, legend and plot into the given graphics, an
 * offscreen image or an attached render target, followed by each visible overlay. Zoom handles,
 * hover labels and series labels are then drawn straight onto the given graphics. hitTest and
 * reset clear the hover indexes that paintFloatingLabels reads, and subclasses supply layout,
 * point mapping, plot, frame and label painting.
 */
package com.bridalix.chart;

import com.bridalix.chart.LineChartRenderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

public abstract class OverlayChart extends ChartPart {

 public static final int ALIGN_LEFT = 0, ALIGN_CENTER = 1;    


 public static final int POSITION_TOP = 0,POSITION_BOTTOM = 1, POSITION_LEFT = 2,
 POSITION_RIGHT = 3, POSITION_INSIDE = 4, POSITION_OUTSIDE = 5;

 protected LegendSettings legend;
 protected LegendView legendView;
 protected ZoomAxisPanel plotLayout;
 /**
  * Holds OverlayChart entries; the index fixes paint order (later entries on top) and is also the
  * index passed to host.isOverlayVisible and applyOffset.
  */
 protected Vector overlays;
 protected OverlayChart parent;

 /**
  * Used in place of the offscreen image's graphics while attached is true and both this and
  * offscreen are set.
  */
 Graphics renderTarget;
 boolean attached;
 Image offscreen;

 Hashtable properties;
 protected long lastPaintTime;

 /**
  * Index -1 means nothing is hovered; both are reset to -1 by the constructor, reset and hitTest.
  */
 int hoverSeries, hoverPoint;
 Point lastPoint;
 


 
 /**
  * When enabled, offset is subtracted from both bounds in applyOffset and widens the clip area in
  * paintFloatingLabels.
  */
 protected boolean offsetEnabled;
 protected Point offset;


 static final float ZOOM_IN_FACTOR = 1.25f;        
 static final float ZOOM_OUT_FACTOR = 0.75f;    
 
 public OverlayChart(){}

 /**
  * Shares the host's legend, legend view and zoom panel, so later changes made through the host
  * are seen here.
  */
 public OverlayChart(Chart host) {        
  super(host);
  this.host = host;
  legend = host.legend;
  legendView = host.legendView;
  plotLayout = host.zoomPanel;
  properties = new Hashtable();
  lastPoint = new Point();
  offset = new Point();
  overlays = new Vector();
  hoverSeries = -1;
  hoverPoint = -1;
 }

 /**
  * Empties the overlay list and detaches the render target; the removed overlays keep their parent
  * field.
  */
 public void reset() {
  overlays.removeAllElements();
  attached = false;
  hoverSeries = -1;
  hoverPoint = -1;
 }

 /**
  * Returns the position found by lastIndexOf, so a chart added twice reports its last slot; a null
  * chart adds nothing and returns 0, which is also the index of the first overlay.
  */
 public int addOverlay(OverlayChart chart) {
  if (chart != null) {
   chart.parent = this;
   overlays.addElement(chart);
   return overlays.lastIndexOf(chart);
  }
  return 0;
 }

 /**
  * An index equal to the size appends, while a smaller index replaces the overlay at that slot, so
  * the size does not grow: with 3 overlays, index 3 appends, 1 replaces the second, 4 throws. A
  * null chart is ignored before any index check.
  */
 public void insertOverlay(int index, OverlayChart chart) {
  if (chart != null) {
   chart.parent = this;
   int c = overlays.size();
   if (index < 0 || index > c) {
    throw new IllegalArgumentException("Invalid index for overlay chart: " + index);
   }
   if (index == c) {
    overlays.addElement(chart);
   } else {
    overlays.setElementAt(chart, index);
   }
  }
 }

 public OverlayChart getOverlay(int idx) {
  if (idx < 0 || idx >= overlays.size()) {
   return null;
  } else {
   return (OverlayChart) overlays.elementAt(idx);
  }
 }

 /**
  * While attached, paint draws into g instead of a fresh offscreen graphics and also copies the
  * offscreen image onto its own graphics argument.
  */
 public void setRenderTarget(Graphics g, Image image) {
  attached = true;
  offscreen = image;
  renderTarget = g;
 }

 public void detachRenderTarget() {
  attached = false;
 }

 /**
  * Enables antialiasing on the graphics through reflection on Graphics2D,
  * doing nothing where that class is not available.
  */
 void enableAntialiasing(Graphics g) {
  // Classes are looked up by name so this still loads where Graphics2D is absent; any of the
  // caught reflection failures leaves g unchanged.
  try {
   Class c2d = Class.forName("java.awt.Graphics2D");
   Class crh = Class.forName("java.awt.RenderingHints");
   Class chk = Class.forName("java.awt.RenderingHints$Key");
   Class cob = Class.forName("java.lang.Object");                
   Method m = c2d.getMethod("setRenderingHint", new Class[]{chk, cob});
   Field keyField = crh.getField("KEY_ANTIALIASING");
   Field valueField = crh.getField("VALUE_ANTIALIAS_ON");
   m.invoke(g, new Object[]{keyField.get(null), valueField.get(null)});
  } catch (ClassNotFoundException e) {}
  catch (NoSuchMethodException e) {}
  catch (NoSuchFieldException e) {}
  catch (IllegalAccessException e) {}
  catch (InvocationTargetException e) {}
 }

 /**
  * Finds the labeled value under the given point, asking the overlays
  * from the topmost one down.
  */
 protected LabeledValue hitTest (Point mouse) {
  LabeledValue found = null;
  int c = 0;
  int seriesCount = host.getSeriesCount();
  // Returns before the hover indexes are reset, so an empty host keeps the previous hover state.
  if (host.getSampleCount() <= 0 || seriesCount <= 0) {
   return null;
  }
  hoverSeries = -1;
  hoverPoint = -1;    
  
  if (overlays != null) {
    c = overlays.size();
    // Walks from the last overlay down, matching paint order so the topmost plot wins; once one
    // returns a value, the rest are skipped.
    for (int i = c - 1; i >= 0; i--) {
     OverlayChart oc = (OverlayChart) overlays.elementAt(i);
     if (oc != null && found == null) {
      found = oc.hitTest(mouse);
     }
    }
   }    
  
  return found;
 }    
 
 
 //
 // methods to implement on subclasses
 //
 protected abstract void layoutPlot(Rectangle bounds);
 protected abstract Point toPoint(int series, int sample);
 protected abstract void prepareLayout();
 protected abstract void layoutChild(Rectangle parent, Rectangle plotSize);
 protected abstract void paintPlot(Graphics g, Rectangle parent, Rectangle plotSize);

 protected void paintBackground(Graphics g, PlotData plot, Rectangle chartBounds) {}

 void paintExtras(Graphics g, Rectangle chartBounds) {}
 
 protected Rectangle adjustRect(Rectangle r) {
  return r;
 }    

 
 protected abstract void paintFrame(Graphics g);

    /**
     * Changes parent and plotSize in place, so callers pass copies. After the adjustRect call,
     * later changes reach the caller's plot rectangle only if adjustRect returns the same object,
     * as the base version does.
     */
    protected void applyOffset(OverlayChart renderer,int seriesIndex, Rectangle parent, Rectangle plotSize) {
        
        //remove the overall offset from both bounds
        if (offsetEnabled) {
            parent.x -= offset.x;
            parent.y -= offset.y;
            plotSize.x -= offset.x;
            plotSize.y -= offset.y;
        }
                
        if (renderer instanceof LineChartRenderer) {
            plotSize = adjustRect(plotSize);        
        }
        
        //shift each plot by its share of the offset, depending on its place among the overlays
        final boolean applySizeChange;
        
        int seriesCount;
        
        if (renderer instanceof LineChartRenderer) {
            applySizeChange = renderer.host.isSeriesOffsetOn();        
        } else if (renderer instanceof BarGeometry) {
            applySizeChange = renderer.host.isSeriesOffsetOn() && (((BarSeries)renderer.host).getBarType() != BarSeries.BAR_OVERLAPPED );
        } else {
            applySizeChange = false;
        }
        
        // Later overlays get a smaller share of the offset. With 3 overlays, seriesIndex 1 and 4
        // host series, the share is 2/4 = 0.5, so offset.x 10 adds 5 px; with offsetEnabled the
        // net shift is -10 + 5 = -5.
        if (applySizeChange) {
            //used for width division for offsets
            seriesCount = this.overlays.size()-seriesIndex;
            float widthDivide = (seriesCount/(float)host.getSeriesCount());
            double widthOffset = (offset.x * widthDivide);
            float heightDivide = (seriesCount/(float)host.getSeriesCount());
            double heightOffset = (offset.y * heightDivide);

            parent.x += (int) Math.round(widthOffset);
            parent.y += (int) Math.round(heightOffset);
            plotSize.x += (int) Math.round(widthOffset);
            plotSize.y += (int) Math.round(heightOffset);
        }        
        
        //Limit the plotting bounds by plotMargin ratios (left/right/top/bottom margins)
        double leftMargin = renderer.host.getMargin(0) * plotSize.width;
        double rightMargin = renderer.host.getMargin(1) * plotSize.width;
        double topMargin = renderer.host.getMargin(2) * plotSize.height;
        double bottomMargin = renderer.host.getMargin(3) * plotSize.height;

        //apply to plotSize
        plotSize.x += (int) Math.round(leftMargin);
        plotSize.y += (int) Math.round(topMargin);
        plotSize.width -= (int) Math.round(leftMargin + rightMargin);
        plotSize.height -= (int) Math.round(topMargin + bottomMargin);
    
        // The parent bounds follow the plot along one axis only: y and height for vertical
        // alignment, otherwise x and width.
        if (host.getPlotData().getAlignment() == PlotData.VERTICAL) {                
            parent.y = plotSize.y;
            parent.height = plotSize.height;
        } else {
            parent.x = plotSize.x;
            parent.width = plotSize.width;
        }    
    
    }
    
 protected void paint(Graphics g, boolean useVolatile) {
  Dimension d = host.getSize();
  Rectangle chartBounds = host.getChartBounds();
  Rectangle plotSize = plotLayout.getZoomedBounds(host.getPlotData());
  // This plot is laid out on the unshifted bounds, and each overlay gets new copies so offsets
  // never build up from one overlay to the next.
  layoutChild(chartBounds, plotSize);
  
  lastPaintTime = System.currentTimeMillis();
  //lay out overlay plots as well
  
  OverlayChart oc;
  
  int c = overlays.size();  
  Rectangle plotBounds;
  Rectangle subPlotSize;
    
    for (int i = 0; i < c; i++) {
        oc = (OverlayChart) overlays.elementAt(i);
        if (oc != null) {
            plotBounds = new Rectangle(chartBounds);
            subPlotSize = new Rectangle(plotSize);
            applyOffset(oc,i,plotBounds,subPlotSize);                        
            oc.layoutChild(plotBounds, subPlotSize);
        }
    }  
  

  // The buffer is rebuilt only when buffering is requested and the image is missing or smaller
  // than the host. Its size is at least 1 x 1, and on any Throwable the cache is cleared and
  // offscreen keeps its old value.
  if (useVolatile
      && (offscreen == null
          || offscreen.getWidth(host) < d.width
          || offscreen.getHeight(host) < d.height)) {
   try {                        
    offscreen = host.createImage(Math.max(1, d.width), Math.max(1, d.height));
   } catch (Throwable t) {
    ChartPart.clearCache();
   }
   host.dirty = true;
  }

  if (host.isAntialiased()) {
   enableAntialiasing(g);
  }
  // With a valid buffer and a clean host the scene is not redrawn, and the previous buffer is
  // reused below.
  if (!useVolatile || host.dirty || offscreen == null) {
   Graphics gr = g;
   // Draws into the offscreen image when buffering without a render target, into the render target
   // when attached, and otherwise straight into g.
   if (offscreen != null && useVolatile && !attached) {
    gr = offscreen.getGraphics();
   } else if (attached && renderTarget != null && offscreen != null) {
    gr = renderTarget;
   }
   if (host.isAntialiased()) {
    enableAntialiasing(gr);
   }
   // Only the base layers are drawn under this object's lock; overlay painting below runs outside
   // it.
   synchronized (this) {
    // A translucent background is first cleared with clearGraphics, since filling alone would
    // blend it over old content.
    if (getAlpha(host.getBackground()) < 255) {
     clearGraphics(gr, d);
    }
    gr.setColor(host.getBackground());
    gr.fillRect(0, 0, d.width, d.height);
    paintBackground(gr, host.getPlotData(), chartBounds);
    paintTitle(gr, d);
    if (host.hasLegend()) {
     legendView.paintLegend(gr, legend, chartBounds,
                       host.getCategoryLabels()
                       );
     }
    paintPlot(gr, chartBounds, plotSize);
   }
    
   //call overlay paints
   for (int i = 0; i < c; i++) {
       oc = (OverlayChart) overlays.elementAt(i);
       if (oc != null) {
           if (host.isOverlayVisible(i)) {
               plotBounds = new Rectangle(chartBounds);
               subPlotSize = new Rectangle(plotSize);
               applyOffset(oc,i,plotBounds,subPlotSize);                
               oc.paintPlot(gr, plotBounds, subPlotSize);                
           }
       }
   }  
   // Disposes only graphics created here, never g or the attached render target.
   if (!attached && gr != g) {
    gr.dispose();
   }
   // dirty is cleared only when host.hasData reports nothing newer than this paint's timestamp, so
   // new data forces a full redraw next time.
   if (!host.hasData(lastPaintTime)) {
    host.dirty = false;
   }
  }
  // Graphics taken from the offscreen image are dropped in favour of the render target when
  // attached, then handed to host.paintBuffer.
  if (offscreen != null) {
   Graphics gr = offscreen.getGraphics();
   if (attached && renderTarget != null) {
    gr.dispose();
    gr = renderTarget;
   }
   if (gr != null) {
    host.paintBuffer(gr);
    if (!attached && gr != g) {
     gr.dispose();
    }
   }
  }

  if ((useVolatile || attached) && offscreen != null) {
   g.drawImage(offscreen, 0, 0, host);
  }
  
  // Zoom handles, selection and labels go straight to g after the buffer is copied, so they are
  // never stored in the cached image.
  if (host.isZoomEnabled()) {
   plotLayout.paintThumbHandles(g, host.getPlotData(), chartBounds);
   plotLayout.paintSelection(g);
  }  
  paintFloatingLabels(g, chartBounds);
  paintSeriesLabels(g, chartBounds);
  
 }

 /**
  * Centred horizontally with the baseline just under the top: width 400 and text width 100 give x
  * = 150, and y is the font's max ascent plus 2.
  */
 void paintTitle(Graphics g, Dimension d) {
  String text = host.getTitle();
  if (host.hasTitle() && text != null) {
   Font titleFont = getNamedFont("titleFont");
   FontMetrics metrics = getFontMetrics(titleFont);
   Dimension size = getTextSize(text, metrics);
   int x = d.width / 2 - size.width / 2;
   int y = metrics.getMaxAscent() + 2;
   g.setColor(host.getForeground());
   g.setFont(titleFont);
   drawText(g, text, x, y, size, 2, 0, false);
  }
 }

 /**
  * Every label is keyed by name in the host's tables; a font registered under the label's name is
  * used, falling back to the one named "font".
  */
 void paintSeriesLabels(Graphics g, Rectangle chartBounds) {
  String name, text, tag;
  Color foreground = host.getForeground();
  Double labelXValue, labelYValue;
  Integer targetX, targetY;
  int rot;
  for (int i = 0; i < host.labelNames.length; i++) {
   name = host.labelNames[i];
   text = (String) host.labelTexts.get(name);
   labelXValue = (Double) host.xPositions.get(name);
   labelYValue = (Double) host.yPositions.get(name);
   targetX = (Integer) host.targetXs.get(name);
   targetY = (Integer) host.targetYs.get(name);
   tag = (String) host.tags.get(name);
   rot = getIntParameter(name);
   Font font = getNamedFont(name);
   if (font == null) {
    font = getNamedFont("font");
   }
   FontMetrics metrics = getFontMetrics(font);
   g.setFont(font);
   if (name != null && labelXValue != null && labelYValue != null) {
    Dimension size = getTextSize(text, metrics);
    Rectangle r = host.getLabelBounds(name);
    int w = r.width, h = r.height, x = r.x + 2, y = r.y + 1;
    // Only rotations of 0 or 180 degrees move the baseline down by the ascent from the box top.
    if ((rot % 180) == 0) {
     y += metrics.getAscent();
    }
    if (targetX == null || targetY == null) { //label without a target point
     if (tag != null && tag.length() > 0) {
      g.setColor(Color.blue);
     } else {
      g.setColor(host.getSeriesColor(name));
     }
     drawText(g, text, x, y, size, 0, rot, tag != null && tag.length() > 0);
    } else { //label with a leader towards a target point
     Rectangle rect = new Rectangle(r.x, r.y, w, h);
     Polygon leader = null;
     Point target = toPoint(targetX.intValue(), targetY.intValue());
     if (target != null) {
      leader = new Polygon();
      // No leader is built when the target lies inside the box. Otherwise the side faces the
      // target: with box (100,50,80,20) and target (140,120), the target is 50 px below, within
      // the box's horizontal span, so the leader runs from the bottom edge at x 132 and 148 to the
      // target.
      if (!rect.contains(target)) {
       if (rect.y + rect.height < target.y && rect.x - target.x < target.y - (rect.y + rect.height)
           && target.x - (rect.x + rect.width) < target.y - (rect.y + rect.height)) {
        leader.addPoint(rect.x + (int)(rect.width * 0.4), rect.y + rect.height);
        leader.addPoint(rect.x + (int)(rect.width * 0.6), rect.y + rect.height);
        leader.addPoint(target.x, target.y);
       } else if (rect.y > target.y && rect.x - target.x < rect.y - target.y
                  && target.x - (rect.x + rect.width) < rect.y - target.y) {
        leader.addPoint(rect.x + (int)(rect.width * 0.4), rect.y);
        leader.addPoint(rect.x + (int)(rect.width * 0.6), rect.y);
        leader.addPoint(target.x, target.y);
       } else if (rect.x > target.x) {
        leader.addPoint(rect.x, rect.y + (int)(rect.height * 0.4));
        leader.addPoint(rect.x, rect.y + (int)(rect.height * 0.6));
        leader.addPoint(target.x, target.y);
       } else if (rect.x + rect.width < target.x) {
        leader.addPoint(rect.x + rect.width, rect.y + (int)(rect.height * 0.4));
        leader.addPoint(rect.x + rect.width, rect.y + (int)(rect.height * 0.6));
        leader.addPoint(target.x, target.y);
       }
      }
      g.setColor(new Color(0xff, 0xff, 0xe7));
      g.fillRect(rect.x, rect.y, rect.width, rect.height);
      g.setColor(foreground);
      g.drawRect(rect.x, rect.y, rect.width, rect.height);
      // The filled triangle and the pale line over its base blend the leader into the box border;
      // only the two outer sides are drawn in the foreground colour.
      if (leader.npoints == 3) {
       g.setColor(new Color(0xff, 0xff, 0xe7));
       g.fillPolygon(leader);
       g.drawLine(leader.xpoints[0], leader.ypoints[0], leader.xpoints[1], leader.ypoints[1]);
       g.setColor(foreground);
       g.drawLine(leader.xpoints[0], leader.ypoints[0], leader.xpoints[2], leader.ypoints[2]);
       g.drawLine(leader.xpoints[1], leader.ypoints[1], leader.xpoints[2], leader.ypoints[2]);
      }
      if (tag != null && tag.length() > 0) {
       g.setColor(Color.blue);
      } else {
       g.setColor(host.getSeriesColor(name));
      }
      drawText(g, text, x, y, size, 0, rot, tag != null && tag.length() > 0);
     }
    }
   }
  }
 }

 /**
  * The overlays are asked from the topmost down, and the first one that reports a painted label
  * ends the search. Only the single point-and-series label returns true from this object's own
  * labels.
  */
 protected boolean paintFloatingLabels(Graphics g, Rectangle chartBounds) {
     
  int c = overlays.size(), d = 0;
  OverlayChart oc;
  Rectangle clipBounds = new Rectangle();
  clipBounds.x = chartBounds.x;
  clipBounds.width = chartBounds.width;
  clipBounds.y = chartBounds.y;
  clipBounds.height = chartBounds.height;
  // The clip area is widened to the left by offset.x and shortened by offset.y to cover plots
  // shifted by applyOffset.
  if (offsetEnabled) {
   clipBounds.x -= offset.x;
   clipBounds.width += offset.x;
   clipBounds.height -= offset.y;
  }
  for (int i = c - 1; i >= 0; i--) {
   oc = (OverlayChart) overlays.elementAt(i);
   if (oc != null && host.isOverlayVisible(i)) {
    boolean done = oc.paintFloatingLabels(g, clipBounds);
    if (done) {
     d = 1;
     break;
    }
   }
  }
  if (d != 0) {
   return true;
  }
  // shouldShowLabel is false in this base class, so this object's own hover labels appear only in
  // subclasses that override it.
  if ((hoverPoint > -1 || hoverSeries > -1) && shouldShowLabel(hoverPoint)) {
   Font floatingLabelFont = getNamedFont("floatingLabelFont");
   FontMetrics metrics = getFontMetrics(floatingLabelFont);
   g.setFont(floatingLabelFont);
   if (hoverPoint >= 0 && hoverSeries >= 0) {
    // The series index is checked against getSampleCount, and a label beyond it is skipped with
    // false.
    if (hoverSeries >= host.getSampleCount()) {
     return false;
    }
    paintLabel(g, (host.formatLabelWith(hoverPoint, hoverSeries, ChartCanvas.STYLE_3, true, null)),
               chartBounds, hoverSeries, hoverPoint, floatingLabelFont, metrics);
    return true;
   } else if (host.isHoverEnabled() && hoverSeries == -1) {
    // With no series hovered, one label is painted for each index below getSampleCount, all at
    // hoverPoint.
    for (int i = 0, c1 = host.getSampleCount(); i < c1; i++) {
     paintLabel(g, (host.formatLabelWith(hoverPoint, i, ChartCanvas.STYLE_3, false, null)),
                chartBounds, i, hoverPoint, floatingLabelFont, metrics);
    }
   } else if (host.isHoverEnabled() && hoverPoint == -1) {
    paintLabel(g, (host.formatLabelWith(0, hoverSeries, ChartCanvas.STYLE_3, true, null)),
               chartBounds, hoverSeries, 0, floatingLabelFont, metrics);
   }
  }
  return false;
 }

 protected abstract void paintLabel(Graphics g, String text, Rectangle chartBounds, int i, int j,
                                    Font font, FontMetrics metrics);

 /**
  * Keeps the box inside the host: with width 300 and text width 60, x is held between 3 and 237,
  * so x = 280 becomes 237. The box has a pale fill, a border in the given colour and black text.
  */
 void paintBoxedLabel(Graphics g, String text, int x, int y, Dimension size, Color color,
                      FontMetrics metrics) {
  Dimension d = host.getSize();
  x = Math.min(Math.max(x, 3), d.width - size.width - 3);
  y = Math.min(Math.max(y, metrics.getAscent()), d.height - size.height + metrics.getAscent() - 1);
  int f = metrics.getHeight(), descent = metrics.getDescent();
  g.setColor(new Color(0xff, 0xff, 0xe7));
  g.fillRect(x - 2, y - f + descent * 2 - 2, size.width + 5, size.height);
  g.setColor(color);
  g.drawRect(x - 3, y - f + descent * 2 - 3, size.width + 5, size.height + 1);
  g.setColor(Color.black);
  drawText(g, text, x, y, size, POSITION_TOP, 0, false);
 }

 /**
  * Returning false stops this object's own hover labels from being painted.
  */
 protected boolean shouldShowLabel(int idx) {
  return false;
 }

 /**
  * The base renderer never asks for an extra repaint.
  */
 protected boolean needsRepaint() {
     return false;
 }
    
    
}
