/*
 * Gives chart components shared drawing helpers: property, font and image lookups passed on to the
 * host Chart, color darkening, bevels, text measurement, and text drawing that handles newlines,
 * justification and rotation. Unrotated text is drawn straight onto the Graphics. Rotated text
 * goes through drawCachedText, which renders it into an image and then draws that image, either by
 * rotating grabbed pixels by hand or by using Java 2D classes reached through reflection. All
 * instances share one static Hashtable of rendered images, and a static ring buffer records
 * insertion order so the oldest image is evicted when the buffer fills. setCacheSize and
 * clearCache reset both structures together, and drawCachedText clears them whenever their counts
 * disagree.
 */
package com.bridalix.chart;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class ChartPart {

  /**
   * Static and shared by all instances, these are reassigned by every call to the constructor
   * taking a Chart and stay null until the first such call; the scroll cursors use the same cursor
   * types as the resize cursors.
   */
  public static Cursor V_RESIZE_CURSOR,
                H_RESIZE_CURSOR,
                H_SCROLL_CURSOR,
                V_SCROLL_CURSOR,
                handCursor,
                defaultCursor;

  /**
   * The no-argument constructor leaves this null, and every helper that reaches the host then
   * throws NullPointerException.
   */
  protected Chart host;

  protected final static int cacheLimit = 350;

  /**
   * buffer is the off-screen image for the pre-Java-2 path and is replaced only when a request is
   * larger than it; probeImage is a 2x1 image created once per instance and reused for color
   * probing.
   */
  private Image buffer, probeImage;
  
  // Ring buffer of { key, image } entries, in the order they were added to the image cache.
  private static Object[] ringBuffer = new Object[ 900 ];
  /**
   * ringCount is the number of stored entries. head is the slot just before the oldest entry and
   * tail is the slot of the newest. head == tail means empty when the tail slot is null and full
   * when it is not.
   */
  private static int ringCount, 
                     head, 
                     tail;
  /**
   * Maps Long keys to rendered Images and must hold exactly ringCount entries, or drawCachedText
   * clears everything.
   */
  static Hashtable imageCache = new Hashtable();
  /**
   * True unless java.version starts with "1.1"; it selects the alpha-based paths in darkenColor
   * and clearGraphics.
   */
  boolean java2;

  public ChartPart() {
  }

  public ChartPart( Chart host ) {
    this.host = host;
    V_RESIZE_CURSOR = new Cursor( Cursor.N_RESIZE_CURSOR );
    H_RESIZE_CURSOR =  new Cursor( Cursor.E_RESIZE_CURSOR );
    handCursor = new Cursor( Cursor.HAND_CURSOR );
    defaultCursor = new Cursor( Cursor.DEFAULT_CURSOR );
	V_SCROLL_CURSOR = new Cursor( Cursor.N_RESIZE_CURSOR );
	H_SCROLL_CURSOR =  new Cursor( Cursor.E_RESIZE_CURSOR );

    java2 = ! System.getProperty( "java.version" ).startsWith( "1.1" );
  }

  protected int getSeriesCount() {
  	return host.getSeriesCount();
  }

  protected int getSampleCount() {
  	return host.getSampleCount();
  }

  protected String getStringProperty( String name ) {
  	return host.getStringProperty( name );
  }

  protected int getIntParameter( String name ) {
  	return host.getIntProperty( name );
  }

  protected Font getNamedFont( String name ) {
  	return host.getFontProperty( name );
  }

  protected FontMetrics getFontMetrics( Font f ) {
  	return host.getFontMetrics( f );
  }

  /**
   * Returns 0x0 when the name is null or the host has no such image; AWT reports -1 for a size
   * that is not yet known while the image loads.
   */
  protected Dimension getImageSize( String name ) {
    Dimension ret = new Dimension( 0, 0 );
    if ( name != null ) {
      Image im = host.getNamedImage( name );
      if ( im != null ) {
        ret.width = im.getWidth( host );
        ret.height = im.getHeight( host );
      }
    }
    return ret;
  }

  /**
   * On Java 2 each RGB channel is scaled by 0.7 and alpha is divided by 0.9 and capped at 255, so
   * red 200 with alpha 180 becomes red 140 with alpha 200. Older runtimes fall back to
   * Color.darker, which keeps alpha.
   */
  protected Color darkenColor( Color c ) {
    if ( java2 )  
      return new Color( (int) ( c.getRed() * .7 ), 
      					(int) ( c.getGreen() * .7 ), 
      					(int) ( c.getBlue() * .7 ), Math.min( ( (int) ( getAlpha( c ) / .9 ) ), 255 ) );
    else
      return c.darker();
  }

  /**
   * getAlpha is looked up by reflection so the class still loads where Color has no such method;
   * any failure leaves the default of 255 (opaque).
   */
  protected int getAlpha( Color c ) {
    Object alpha = new Integer( 255 );
    try {
      Class colorClass = c.getClass();
      Method getAlpha = colorClass.getMethod( "getAlpha", null );
      alpha = getAlpha.invoke( c, null );
    }
    catch( SecurityException e ) {	// Don't support alpha values.
    }
	catch( IllegalArgumentException e ) {	// Don't support alpha values.
	}
	catch( NoSuchMethodException e ) {	// Don't support alpha values.
	}
	catch( IllegalAccessException e ) {	// Don't support alpha values.
	}
	catch( InvocationTargetException e ) {	// Don't support alpha values.
	}

    return ( (Integer) alpha ).intValue();
  }

  /**
   * Temporarily switches the composite to AlphaComposite.Clear, fills the s-sized rectangle from
   * the origin so those pixels become fully transparent, then restores the previous composite. On
   * a 1.1 runtime, or when a listed reflection step fails, nothing is cleared.
   */
  protected void clearGraphics( Graphics g, Dimension s ) {
    if ( java2 ) {
      Rectangle r = new Rectangle( 0, 0, s.width, s.height );
      try {
      	Class java2DClass = Class.forName( "java.awt.Graphics2D" );
      		
        Method getComposite = java2DClass.getMethod( "getComposite", null );
        Object g2DComposite = getComposite.invoke( g, null );
      	Class compositeClass = Class.forName( "java.awt.AlphaComposite" );

        Field clearField = compositeClass.getField( "Clear" );
        Object clearComposite = clearField.get( null );
      
        Class setCompositeParams[] = { Class.forName( "java.awt.Composite" ) };
        Method setComposite = java2DClass.getMethod( "setComposite", setCompositeParams );
        Object params[] = { clearComposite };
        setComposite.invoke( g, params );

        Class fillParams[] = { Class.forName( "java.awt.Shape" ) };
        Method fill = java2DClass.getMethod( "fill", fillParams );
        Object fillArgs[] = { r };
        fill.invoke( g, fillArgs );	
        Object setCompositeArgs[] = { g2DComposite };
        setComposite.invoke( g, setCompositeArgs );
      }
      catch( ClassNotFoundException e ) {
      }
      catch( NoSuchFieldException e ) {
      }
      catch( InvocationTargetException e ) {
      }
      catch( IllegalAccessException e ) {
      }
      catch( NoSuchMethodException e ) {
      }
    }
  }


  /**
   * Draws each line at y and moves y down by maxAscent + 1 per split element, including skipped
   * "\n" elements. justify -1 aligns lines left at x, 1 aligns them right inside avail.width, and
   * any other value centers them. A non-zero rot goes to drawCachedText, and only when avail has a
   * non-zero width and height.
   */
  protected void drawText( Graphics g, String text, int x, int y, Dimension avail, int justify, int rot, boolean uline ) {
    FontMetrics fm = g.getFontMetrics();

    if ( text != null && rot == 0 ) {
      String str[] = ChartCanvas.splitString( text, "\n" );
      for ( int i = 0; str != null && i < str.length; i++ ) {
        if ( str[ i ] != null && ! str[ i ].equals( "\n" ) ) {
          int lx = x, ly = y;
          // With x = 10, avail.width = 100 and a 40-pixel line, right justification gives lx = 70
          // and centering gives lx = 10 + 50 - 20 = 40.
          if ( justify != -1 ) {
            if ( justify == 1 )
              lx = x + avail.width - fm.stringWidth( str[ i ] );
            else
              lx = x + avail.width / 2 - fm.stringWidth( str[ i ] ) / 2;
          }
          g.drawString( str[ i ], lx, ly );
          if ( uline ) {
            // The underline sits one pixel below the baseline and ends two pixels short of the
            // text width.
            g.drawLine( lx, ly + 1, lx + fm.stringWidth( str[ i ] ) - 2, ly + 1 );
          }
        }
        y += fm.getMaxAscent() + 1;
      }
    }
    else if ( text != null && avail.width != 0 && avail.height != 0 )
      // Rotated text is rendered to an image and cached.
      drawCachedText( g, text, x, y, avail, justify, rot, uline );
  }

  /**
   * Looks up or renders an image of the text rotated by rot degrees and draws it with its top-left
   * corner at (x, y). On a cache miss, 1.1 runtimes render into buffer and rotate the grabbed
   * pixels, while Java 2 runtimes draw through a rotated Graphics2D into an ARGB BufferedImage.
   */
  void drawCachedText( Graphics g, String text, int x, int y, Dimension avail, int justify, int rot, boolean uline ) {
  	if ( ringCount != imageCache.size() )	// Cache and ring buffer are out of sync.
      clearCache();

    FontMetrics fm = g.getFontMetrics();
    Long hash = null;
    Image image = null;
    // With caching off, or the ring buffer removed by setCacheSize, hash stays null, so the image
    // is rendered on every call and never stored.
    if ( ringBuffer != null && ! host.isCachingDisabled() ) {
      // The key is an int sum, which may wrap, boxed into a Long. Avail and justify take no part
      // in it, so a cached image is reused whatever their values.
      hash = new Long ( hashString( text ) + rot + g.getFont().hashCode() + g.getColor().hashCode() + ( uline ? 1 : 0 ) );
      image = (Image)imageCache.get( hash );
    }
    if ( image == null ) {
      // This repeats the java2 test; true selects the reflective Java 2D branch below.
      boolean alphaCompositing = ! System.getProperty( "java.version" ).startsWith( "1.1" );

      if ( ! alphaCompositing ) {
        // The buffer only grows, so a smaller request reuses a larger buffer and only its top-left
        // avail area is drawn and grabbed.
        if ( buffer == null || avail.width > buffer.getWidth( host ) || avail.height > buffer.getHeight( host ) ) {
          if ( buffer != null ) { // Too small: flush it, release it, and take out the trash.
            buffer.flush();
            buffer = null;
            System.gc();
          }
          try { // On failure, clear the cache and try again.
            buffer = host.createImage( avail.width, avail.height );
          }
          catch( Throwable thr ) {
            clearCache();
            try {
              buffer = host.createImage( avail.width, avail.height );
            }
            catch( Throwable mre ) {
              try {
                buffer = host.createBufferImage( avail.width, avail.height );
              }
              catch( Throwable th ) {
              }
            }
          }
        }

        if ( buffer != null ) {
          // color[0] is the background and color[1] the text color; chooseContrastColor may change
          // the background so the two stay distinguishable once drawn.
          Color color[] = { Color.white, g.getColor() };

          int[] probePix = new int[ 2 ];
          chooseContrastColor( color, probePix );

          Graphics bufferGraphics = buffer.getGraphics();
          bufferGraphics.setColor( color[ 0 ] );
          bufferGraphics.fillRect( 0, 0, avail.width, avail.height );
          bufferGraphics.setColor( color[ 1 ] );
          bufferGraphics.setFont( g.getFont() );

          // Text is drawn unrotated with justify 0, so each line is centered across avail.width,
          // and the baseline is maxAscent - descent + 2 below the top.
          drawText( bufferGraphics, text, 0, fm.getMaxAscent() - fm.getDescent() + 2, avail, 0, 0, uline );
          bufferGraphics.dispose();

          int[] pix = new int[ avail.width * avail.height ];
          PixelGrabber grabber = new PixelGrabber( buffer, 0, 0, avail.width, avail.height, pix, 0, avail.width );
          grabber.startGrabbing();
          grabber.getPixels();

          for ( int i = 0; i < pix.length; i++ ) { // Make the background pixels transparent.
            if ( pix[ i ] == probePix[ 0 ] )
              pix[ i ] = probePix[ 0 ] & 0x00ffffff;		
          }

          Dimension s = new Dimension( avail.width, avail.height );
          // For 90 and 270 degrees rotatePixels swaps s, and for other angles it enlarges it, so
          // the MemoryImageSource below is built with the rotated dimensions.
          pix = rotatePixels( pix, rot, s, probePix[ 0 ] );

          try {
            image = host.createImage( new MemoryImageSource( s.width, s.height, pix, 0, s.width ) );
          }
          catch( Throwable mre ) {
          }
        }
      }
      else {
        // For 90 degrees the caller's avail object itself is widened by 2, and that change remains
        // visible to the caller after this method returns.
        if ( rot == 90 )
          avail.width += 2;

        Dimension s = getRotatedSize( avail, rot );
        Float theta = new Float( ( (double)rot / 180 ) * Math.PI );
        Float xCoord = new Float( s.width / 2.0 );
		Float yCoord = new Float( s.height / 2.0 );
        // These offsets center the unrotated text block inside the s-sized image so that rotating
        // about the image center keeps it in bounds. For 52x10 text at 90 degrees, s is 10x52,
        // changeToRight = 21 and changeToUp = -21.
        int changeToRight = ( s.height - avail.height ) / 2;
        int changeToUp = ( s.width - avail.width ) / 2;

        try {
          Class bufferedImageClass = Class.forName( "java.awt.image.BufferedImage" );
          Class cTorTypes[] = { Integer.TYPE, Integer.TYPE, Integer.TYPE };

          Constructor c = bufferedImageClass.getConstructor( cTorTypes );
          Field imageField = bufferedImageClass.getField( "TYPE_INT_ARGB" );
          Integer argb = new Integer( imageField.getInt( null ) );
          Object cTorArgs[] = { new Integer( s.width ), new Integer( s.height ), argb };
          image = (Image)c.newInstance( cTorArgs );
          Class affineTransformClass = Class.forName( "java.awt.geom.AffineTransform" );
          Object affineTransform = affineTransformClass.newInstance();
          // setToRotation takes radians and a pivot, so the rotation turns about the center of the
          // new image.
          Method m = affineTransformClass.getMethod( "setToRotation", new Class[] { Double.TYPE, Double.TYPE, Double.TYPE } );
          m.invoke( affineTransform, new Object[] { theta, xCoord, yCoord } );

          Graphics imageG = image.getGraphics();
          Class transformParams[] = { affineTransformClass };
          Class java2DClass = Class.forName( "java.awt.Graphics2D" );
          Method setTransform = java2DClass.getMethod( "setTransform", transformParams );
          Object args[] = { affineTransform };
          setTransform.invoke( imageG, args );       

          if ( host.isAntialiased() ) {
            Class renderingHintsClass = Class.forName( "java.awt.RenderingHints" );
            Class keyParam = Class.forName( "java.awt.RenderingHints$Key" );
            Class valParam = Class.forName( "java.lang.Object" );
                                                            
            Method setRenderingHints = java2DClass.getMethod( "setRenderingHint", new Class[] { keyParam, valParam } );
            Field key = renderingHintsClass.getField( "KEY_ANTIALIASING" );
            Field val = renderingHintsClass.getField( "VALUE_ANTIALIAS_ON" );

            Object[] arg = { key.get( null ), val.get( null ) };
            setRenderingHints.invoke( imageG, arg );
          }

          imageG.setColor( g.getColor() );
          imageG.setFont( g.getFont() );
          // Here justify -1 places lines left-aligned at changeToUp, the x offset, and
          // changeToRight shifts the baseline down.
          drawText( imageG, text, changeToUp, changeToRight + fm.getAscent() - fm.getDescent() + 2, avail, -1, 0, uline );
          imageG.dispose();
       }
       catch( java.lang.ClassNotFoundException cnfe ) {
       }
       catch( java.lang.NoSuchMethodException nsme ) {
       }
       catch( java.lang.NoSuchFieldException nsfe ) {
       }
       catch( java.lang.InstantiationException ie ) {
       }
       catch( java.lang.IllegalAccessException iae ) {
       }
       catch( java.lang.reflect.InvocationTargetException ite ) {
       }
      }

      // An entry is stored only when caching is on, a key was computed and rendering produced an
      // image.
      if ( ringBuffer != null && ! host.isCachingDisabled() && hash != null && image != null ) {
        synchronized( ringBuffer ) {  // If the ring buffer is full...
          // ringCount reaches the array length only when every slot is filled; the oldest entry is
          // then evicted, which keeps the table and ring buffer the same size after the put and
          // add below.
          if ( ringCount >= ringBuffer.length ) {
            Object[] poll = pollEntry(); // ...Remove the head of the ring buffer.
            if ( poll != null ) {
              imageCache.remove( poll[ 0 ] ); // Remove the old entry.
              ( (Image)poll[ 1 ] ).flush(); // And dispose.
            }
          }
          imageCache.put( hash, image );	// Add the entry.
          addEntry( new Object[] { hash, image } );    
        }
      }
    }

    // At 180 degrees the image is drawn ascent - 2 pixels higher.
    if ( rot == 180 ) {
      y -= fm.getAscent() - 2;
    }

    // When every rendering attempt failed, image is null and nothing is drawn.
    if ( image != null )
      g.drawImage( image, x, y, null );
  }

  // Picks a background color that differs from the text color once drawn, and returns
  // the drawn pixel values of background and text color in probePix.
  private void chooseContrastColor( Color[] color, int[] probePix ) {
  	// The background starts as white, and black is used only when the text itself is white.
  	color[ 0 ] = Color.white;
    if ( color[ 0 ].equals( color[ 1 ] ) )
      color[ 0 ] = Color.black;
  	
    Graphics probeGraphics;
    // The 2x1 probe image is created only once per instance; if the host cannot create it either
    // way, probePix stays all zero.
    if ( probeImage == null ) {
      try {
        probeImage = host.createImage( 2, 1 );
      }
      catch( Throwable mre ) {
        probeImage = host.createBufferImage( 2, 1 );
      }
    }
    if ( probeImage != null ) {
      probeGraphics = probeImage.getGraphics();
      probeGraphics.setColor( color[ 0 ] );
      probeGraphics.drawLine( 0, 0, 0, 0 );
      probeGraphics.setColor( color[ 1 ] );
      probeGraphics.drawLine( 1, 0, 1, 0 );

      PixelGrabber grabber = new PixelGrabber( probeImage, 0, 0, 2, 1, probePix, 0, 2 );
      grabber.startGrabbing();
      grabber.getPixels();
      // The two colors can map to the same pixel value on a limited display. The background is
      // then changed, because the text color must be kept, and its pixel value probed again.
      if ( probePix[ 0 ] == probePix[ 1 ] ) { // Colors were quantized together - change the background instead of the text.
        color[ 0 ] = new Color( 0x7fffFF );
        probeGraphics.setColor( color[ 0 ] );
        probeGraphics.drawLine( 0, 0, 0, 0 );
        grabber = new PixelGrabber( probeImage, 0, 0, 2, 1, probePix, 0, 2 );
        grabber.startGrabbing();
        grabber.getPixels();
      }
      probeGraphics.dispose();
    }
  }

  /**
   * Rotates a row-major pixel array by rot degrees clockwise on screen and writes the new
   * dimensions back into s. Multiples of 90 use exact index mappings. A negative rot stays
   * negative under %, so it takes the general sampling path, where uncovered pixels get the
   * transparent color with its alpha cleared.
   */
  private int[] rotatePixels( int pix[], int rot, Dimension s, int transparent ) {
    if ( rot % 360 == 0 )
      return pix;
    else if ( rot % 360 == 90 ) {
      int[] rotated = new int[ pix.length ];
      // Destination row x, column y takes source row h-1-y, column x. A 3x2 source "abc/def"
      // becomes the 2x3 "da/eb/fc".
      for ( int y = 0; y < s.height; y++ )
        for ( int x = 0; x < s.width; x++ )
          rotated[  ( x * s.height ) + y ] = pix[ ( ( ( s.width * s.height ) - s.width + x ) - ( y * s.width ) ) ];
      int temp = s.width;
      s.width = s.height;
        s.height = temp;
      return rotated;
    }
    else if ( rot % 360 == 180 ) {
      int[] rotated = new int[ pix.length ];
      // This reverses the array, which is a 180-degree turn, and the dimensions stay the same.
      for ( int y = 0; y < s.width; y++ )
        for ( int x = 0; x < s.height; x++ )
          rotated[  ( x * s.width ) + y ] = pix[ ( ( ( s.width * s.height ) - 1 ) - ( x * s.width ) - y ) ];
     return rotated;
    }
    else if ( rot % 360 == 270 ) {
      int[] rotated = new int[ pix.length ];
      // Destination row x, column y takes source row y, column w-1-x. A 3x2 source "abc/def"
      // becomes "cf/be/ad", a counter-clockwise quarter turn.
      for ( int y = 0; y < s.height; y++ )
        for ( int x = 0; x < s.width; x++ )
          rotated[  ( x * s.height ) + y ] = pix[ ( ( y * s.width ) + s.width - x - 1 ) ];
      int temp = s.width;
      s.width = s.height;
      s.height = temp;
      return rotated;
    }
    else {
      // Any other angle: sample the source pixels along each destination row.
      int rot2 = -rot;
      double sin = Math.sin( rot2 * ( Math.PI / 180 ) );
      double cos = Math.cos( rot2 * ( Math.PI / 180 ) );
      double[] xy = new double[ 2 ];
      Rectangle rot2Dim = new Rectangle( s );
      computeRotatedBounds( cos, sin, rot2Dim, xy );
      // The rotated bounds can start at negative coordinates, so these offsets map destination
      // column 0 and row 0 back to rot2Dim.x and rot2Dim.y.
      int offSetX = - rot2Dim.x;
      int offSetY = - rot2Dim.y;
      
      int pixs[] = new int[ rot2Dim.width * rot2Dim.height ];
      int row[] = new int[ rot2Dim.width ];
      for ( int dy = 0; dy < rot2Dim.height; dy++ ) {
        // Only the two ends of each destination row are mapped back to source space; the points
        // between are stepped linearly by deltaX and deltaY per column.
        rotatePoint( cos, sin, 0 - offSetX, dy - offSetY, xy );

        double starty = xy[ 1 ];
        double startx = xy[ 0 ];

        rotatePoint( cos, sin, rot2Dim.width - offSetX, dy - offSetY, xy );

        double endx = xy[ 0 ];
        double endy = xy[ 1 ];
        double deltaX = ( endx - startx ) / rot2Dim.width;
        double deltaY = ( endy - starty ) / rot2Dim.width;
        for ( int dx = 0; dx < rot2Dim.width; dx++ ) {
          // The names are swapped: ry holds the rounded source column and rx the rounded source
          // row.
          int ry = (int)Math.round( startx );
          int rx = (int)Math.round( starty );
          if (  ry >= 0 && rx >= 0 && ry < s.width && rx < s.height )
            row[ dx ] = pix[ ( rx * s.width ) + ry ];
          else
        	row[ dx ] = transparent & 0x00ffffff;

          startx += deltaX;
          starty += deltaY;
        }
        System.arraycopy( row, 0, pixs, row.length * dy , row.length );
      }
      s.width = rot2Dim.width;
      s.height = rot2Dim.height;
      return pixs;
    }
  }

  /**
   * Returns the coordinates of the given (x,y) coordinates rotated inversely with the given sin and cos.
   */	
  private void rotatePointInverse( double cos, double sin, double px, double py, double[] ret ) {
    // This rotates by the opposite angle to rotatePoint, so applying both with the same sin and
    // cos returns the original point.
    ret[ 0 ] =   ( cos * px ) + ( sin * py );
    ret[ 1 ] =   ( cos * py ) - ( sin * px );
  }

  private void rotatePoint( double cos, double sin, double px, double py, double[] ret ) {
    ret[ 0 ] =   ( cos * px ) - ( sin * py );
    ret[ 1 ] =   ( cos * py ) + ( sin * px );
  }

  /**
   * Rotates the four corners of r, then replaces r with their integer bounding box. For a 10x4
   * rectangle at 45 degrees, the x range -2.83..7.07 and the y range 0..9.9 give x = -3, y = 0,
   * width 12 and height 11.
   */
  private void computeRotatedBounds( double cos, double sin, Rectangle r, double coords[] ) {
    double minX = Double.POSITIVE_INFINITY,
           minY = Double.POSITIVE_INFINITY, 
           maxX = Double.NEGATIVE_INFINITY, 
           maxY = Double.NEGATIVE_INFINITY;
    for ( int i = 0; i <= 1; i++ )
      for ( int j = 0; j <= 1; j++ ) {
        rotatePointInverse( cos, sin, r.x + ( j * r.width ), r.y + ( i * r.height ), coords );
        minX = Math.min( minX, coords[ 0 ] );
        minY = Math.min( minY, coords[ 1 ] );
        maxX = Math.max( maxX, coords[ 0 ] );
        maxY = Math.max( maxY, coords[ 1 ] );
      }

    r.x = (int)Math.floor( minX );
    r.y = (int)Math.floor( minY );
    r.width = (int)Math.ceil( maxX ) - r.x + 1;
    r.height = (int)Math.ceil( maxY ) - r.y + 1;
  }

  /**
   * Fills the face, then draws the top and left edges darker when raised or white when sunken, and
   * the opposite color on the bottom and right edges. The edge lines reach x + width and y +
   * height, one pixel past the filled area.
   */
  protected void drawBevel( Graphics g, Color face, int x, int y, int width, int height, boolean raised ) {
    g.setColor( face );
    g.fillRect( x, y, width, height );

    g.setColor( raised ? face.darker() : Color.white );
    g.drawLine( x, y, x + width, y );
    g.drawLine( x, y + 1, x, y + height );

    g.setColor(  raised ? Color.white : face.darker() );
    g.drawLine( x + 1, y + height, x + width, y + height );
    g.drawLine( x + width, y + 1, x + width, y + height );
  }

  /**
   * The result is cached in host.labelSizeCache under text hash plus font hash, and the same
   * Dimension object that is stored there is returned. A single line measures stringWidth + 2 by
   * maxAscent + 2, so 40 pixels of text with ascent 12 gives 42x14. Multi-line text adds maxAscent
   * + 1 per element plus 1 and takes the widest line + 2.
   */
  protected Dimension getTextSize( final String text, final FontMetrics fm ) {
    if ( text != null && fm != null ) {
      Long hash = new Long( text.hashCode() + fm.getFont().hashCode() );
      Dimension ret = (Dimension)host.labelSizeCache.get( hash );

      if ( ret == null ) {
        ret = new Dimension( 0, 0 );
        if ( text.indexOf( "\n" ) == -1 ) {
          ret.width += ( fm.stringWidth( text ) + 2 );
          ret.height += ( fm.getMaxAscent() + 2 );
        } else {
          String str[] = ChartCanvas.splitString( text, "\n" );
          for ( int i = 0; str != null && i < str.length; i++ ) {
      	    ret.height += ( fm.getMaxAscent() + 1  );
            if ( str[ i ] != null )
              ret.width = Math.max( ret.width, fm.stringWidth( str[ i ] ) + 2 );
          }
          ret.height += 1;
        }

        ret.height = Math.max( ret.height, fm.getMaxAscent() );
      
        if ( ! host.isCachingDisabled() ) {
          host.labelSizeCache.put( hash, ret );
        }
      }

      if ( ret != null )
        return ret;
      else
        return new Dimension( 0, 0 );
    }
    else
      return new Dimension( 0, 0 );
  }

  /**
   * A quarter turn swaps the sides. Other angles strictly between 0 and 360 give the rounded
   * bounding box, so 10x4 at 45 degrees becomes 10x10. Any other rot returns d itself, not a copy.
   */
  protected Dimension getRotatedSize( Dimension d, int rot ) {
    if ( rot == 90 || rot == 270 ) {
      return new Dimension( d.height, d.width );
    } 
    else if ( rot > 0 && rot < 360 ) {
      double sin = Math.sin( rot * ( Math.PI / 180 ) );
      double cos = Math.cos( rot * ( Math.PI / 180 ) );
      int width = (int)( Math.abs( d.width * cos ) + Math.abs( d.height * sin ) + 0.5 );
      int height = (int)( Math.abs( d.width * sin ) + Math.abs( d.height * cos ) + 0.5 );
      return new Dimension( width, height );
    }

    return d;
  }

  /**
   * A positive size replaces the ring buffer and empties the table without flushing old images.
   * Zero or less removes the ring buffer, which turns off image caching in drawCachedText until a
   * later positive size.
   */
  public static void setCacheSize( int size ) {
    if ( ringBuffer != null ) {
      synchronized( ringBuffer ) {
        if ( size > 0 ) {
          ringBuffer = new Object[ size ];
          ringCount = 0;
          head = 0;  
          tail = 0; 
          imageCache.clear();	// Clear out old images - if any.            	        
        }
        else {
          ringBuffer = null;
          imageCache.clear();
        }
      }
    }
    else if ( size > 0 ) {
      ringBuffer = new Object[ size ];
      ringCount = 0;
      head = 0;  
      tail = 0;  
      imageCache.clear();	// Clear out old images - if any.            	        
    }
    else
      imageCache.clear();
  }

  public static Hashtable getImageCache() {
    return imageCache;
  }
 
  /**
   * Adds an entry at the tail of the ring buffer unless it is full.
   */	
  public static void addEntry( Object[] o ) {
    // The entry is dropped without notice when the buffer is full or when the array is not of
    // length 2. tail is advanced before the write, so the first entry goes into slot 1. The ring
    // buffer must not be null when this is called.
    if ( o != null && o.length == 2 && ( head != tail || ringBuffer[ tail ] == null ) ) {
      tail++;
      if ( tail >= ringBuffer.length )
        tail = 0;
 
      ringBuffer[ tail ] = o;      
      ringCount++;
    }
  }

  /**
   * Returns null when empty; otherwise it advances head, then removes and returns the oldest
   * entry.
   */
  public static Object[] pollEntry() {
    if ( head == tail && ringBuffer[ tail ] == null )
      return null;
    else {
      head++;
      if ( head >= ringBuffer.length )
        head = 0;
      Object[] o = (Object[])ringBuffer[ head ];
      ringBuffer[ head ] = null;
      ringCount--;
      return o;
    }
  }

  /**
   * Flushes every cached image, resets the indices and empties the table. When the ring buffer is
   * null, only the count and the table are reset.
   */
  public static void clearCache() {
    if ( ringBuffer == null ) {
      ringCount = 0;
      imageCache.clear();
      return;
    }
    synchronized( ringBuffer ) {
      for ( int i = 0; ringBuffer != null && i < ringBuffer.length; i++ ) {
        Object[] o = (Object[])ringBuffer[ i ];
        if ( o != null && o[ 1 ] != null ){
          ((java.awt.Image)o[ 1 ]).flush();
        }
        ringBuffer[ i ] = null;        
      }
      ringCount = 0;
      head = 0;  
      tail = 0;  
      imageCache.clear();	// Clear out old images - if any.            	        
      System.gc();
    }
  }

  /**
   * Expose the ring buffer for reading internals only.
   */	
  public static Object[] getRingBuffer() {
    return ringBuffer;
  }

  public static int getEntryCount() {
    return ringCount;
  }  

  /**
   * A polynomial hash with multiplier 37 that wraps on int overflow, so "ab" gives 97 * 37 + 98 =
   * 3687.
   */
  public static int hashString( String str ) {
    int hash = 0, offSet = 0;
    int len = str.length();
    char[] arr = new char[len];
    str.getChars( 0, len, arr, 0 );

    for ( int i = len; i > 0; i-- ) {				// Hash it.
      hash = ( hash * 37 ) + arr[ offSet++ ];
    }
    return hash;
  }  
}
