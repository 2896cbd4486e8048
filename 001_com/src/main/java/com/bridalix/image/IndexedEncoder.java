package com.bridalix.image;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Indexed color mode encoder. 
 * Pixel data is in 8-bit per pixel format (values up to 256).
 * Palette data is in 24-bit per pixel format.
 * 
 */
public class IndexedEncoder extends PngEncoderBase {
    /**
     * A hashtable that keeps track of unique colors.
     */
    protected ColorMap pixelIndexCache;  
    
    /**
     * Maps color values to index values. Used with predefined palette.
     */
    protected ColorMap paletteIndexCache;
  
    /**
     * Palette data for the standard (non-predefined) palette.
     */
    protected ByteArrayOutputStream paletteData;
    
    /**
     * Palette data for the predefined palette.
     */
    protected ByteArrayOutputStream fixedPaletteData;

    /**
     * True once the palette data has been initialized.
     */
    protected boolean paletteReady;

    /**
     * Pixel indices into the predefined palette, with a filter byte
     * at the start of each row.
     */
    protected byte[] quantizedRows;
    
    /**
     * Position offset for the row buffers.
     */
    protected int bufferOffset;
    
    /**
     * Size of row buffer(s) in bytes
     */
    protected int rowBufferSize;    

    /**
     * Bytes per row in the row buffers: the filter byte and one index per pixel.
     */
    protected int rowLength;

    /**
     * Number of bytes in the standard palette that are currently in use.
     */
    protected int paletteBytes;

    /**
     * 0 (auto), 1 (predefined palette) or 2 (palette built from the image colors).
     */
    protected int paletteMode;

    /**
     * True once it has been determined that the image is encoded
     * using the predefined palette.
     */
    protected boolean useFixedPalette;

    IndexedEncoder(int deflateLevel)  {
        super(deflateLevel);
        
        pixelIndexCache = new ColorMap();
        paletteIndexCache  = new ColorMap();
        
        paletteData = new ByteArrayOutputStream();
        fixedPaletteData = new ByteArrayOutputStream();
        
        colorType = PngEncoder.COLOR_INDEXED;
    }

    /**
     * Both palette buffers are cleared and restarted with "PLTE" each image so the chunk length
     * and CRC cover the identifier.
     */
    synchronized void encodeImage(Image img, DataOutputStream os) throws IOException {
        paletteData.reset();
        paletteData.write("PLTE".getBytes());
        fixedPaletteData.reset();
        fixedPaletteData.write("PLTE".getBytes());

        // The learned colors are dropped only when this mode builds a palette from the image.
        if ((paletteMode == 2) || paletteMode == 0)
            pixelIndexCache.clear();            
        
        paletteReady = false;
        useFixedPalette = false;
        
        bufferOffset = 0;

        super.encodeImage(img, os);
    }

    /**
     * The row buffers are sized from the producer's dimensions, since an image still loading does
     * not know its size before production.
     */
    public void setDimensions(int width, int height) {
        // One filter byte per row plus one index byte per pixel; e.g. 10x4 gives 44 bytes. All
        // rows are buffered because the palette choice is only known at the end.
        rowBufferSize = (width+1) * height;
        rowLength = width+1;
        rowBuffer = new byte[rowBufferSize];
        quantizedRows = new byte[rowBufferSize];
        super.setDimensions(width, height);
    }

    /**
     * The chosen buffer is deflated only here, after all pixels have arrived, since
     * useFixedPalette can change during the image.
     */
    protected void finishDeflate() {
        try {
            if (!useFixedPalette)
                deflaterStream.write(rowBuffer, 0, rowBufferSize);
            else
                deflaterStream.write(quantizedRows, 0, rowBufferSize);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        super.finishDeflate();
    }

    protected void writeChunks(DataOutputStream os) throws IOException {
        
        writeChunk(ihdrData, os);
        if (!useFixedPalette)
            writeChunk(paletteData, os);
        else
            writeChunk(fixedPaletteData, os);
        writeChunk(idatData, os);
    }
    
    /**
     * 3 white + 210 colors (6^3 minus the 6 grays) + 43 grays = 256 entries, the largest palette
     * an 8-bit index allows.
     */
    protected void buildFixedPalette() {
    
        /*
           Build the predefined color palette: three white entries, the
           non-gray colors whose components are 50, 91, 132, 173, 214 or 255,
           and the grays from 0 to 252 in steps of 6.
        */
        
        int ndx = 0;
        int rgb = 0x00ffffff;    // white
        // White is stored under one key, so the cache maps it to the last white index, 2.
        while (ndx < 3) {
            fixedPaletteData.write((byte) 255);
            fixedPaletteData.write((byte) 255);
            fixedPaletteData.write((byte) 255);
            
            paletteIndexCache.put(rgb, ndx);
            
            ndx++;
        }

        // 50, 91, 132, 173, 214, 255: six steps of 41 from 50 reach exactly 255.
        for (int r = 50; r <= 255; r += 41) {
            for (int g = 50; g <= 255; g += 41) {
                for (int b = 50; b <= 255; b += 41) {
                    // Skip the grays (all components equal); they are added below.
                    if (r == g && r == b) {
                        continue;
                    }
                    
                    rgb = (r << 16) | (g << 8) | b;
                    
                    fixedPaletteData.write((byte) r);
                    fixedPaletteData.write((byte) g);
                    fixedPaletteData.write((byte) b);
                    
                    paletteIndexCache.put(rgb, ndx);
                    
                    ndx++;
                }
            }
        }
        
        // Grays 0, 6, ..., 252: 43 values, filling the palette to 256.
        for (int v = 0; v <= 252; v += 6) {
            rgb = (v << 16) | (v << 8) | v;
            
            fixedPaletteData.write((byte) v);
            fixedPaletteData.write((byte) v);
            fixedPaletteData.write((byte) v);
            
            paletteIndexCache.put(rgb, ndx);
            
            ndx++;
        }
    }
    
    /**
     * Palette indices are collected in rowBuffer and quantizedRows; the
     * buffer in use is deflated once the image is complete.
     * @see java.awt.image.ImageConsumer#setPixels(int, int, int, int, 
     *   java.awt.image.ColorModel, int[], int, int)
     */
    public void setPixels(int x, int y, int w, int h,
            ColorModel model, int[] pixels, int pixelOffset, int scansize) {

        if (model == null || pixels == null) {
            return;
        }
        
        if (!paletteReady && (paletteMode == 1 || paletteMode == 0)) {
            buildFixedPalette();
            paletteReady = true;
        }
        
        int pos = 0;

        paletteBytes = paletteData.size() - 4;
        
        for (int r = 0; r < h; r++) {
            // Each row starts with filter byte 0 in both buffers and is placed by y and x, so rows
            // may come in any order or in parts; pixels are read from the producer's offset and
            // scanlines.
            this.bufferOffset = (y + r) * rowLength;
            quantizedRows[this.bufferOffset] = PngEncoder.FILTER_NONE;
            rowBuffer[this.bufferOffset] = PngEncoder.FILTER_NONE;
            this.bufferOffset += 1 + x;
            pos = pixelOffset + r*scansize;
            for (int c = 0; c < w; c++) {

                if (paletteMode == 1 || paletteMode == 0) {
                    // Both buffers are filled in auto mode, so either can be used once the palette
                    // choice is made.
                    quantizePixel(model.getRGB(pixels[pos]));
                }
                
                if (paletteMode == 2 || paletteMode == 0) {
                    int ndx = pixelIndexCache.get(pixels[pos]);
                    // At most 256 entries (768 bytes); colors beyond that get -1 and become index
                    // 0.
                    if (ndx == -1 && paletteBytes < 256*3) {
                         paletteData.write((byte) model.getRed(pixels[pos]));
                         paletteData.write((byte) model.getGreen(pixels[pos]));
                         paletteData.write((byte) model.getBlue(pixels[pos]));
                         
                        // Entry number from the byte count: 9 bytes in use means the new color is
                        // entry 3.
                        ndx = paletteBytes/3;
                        pixelIndexCache.put(pixels[pos], ndx);
                        paletteBytes += 3;
                    }
                    if (ndx >= 0) {
                        rowBuffer[this.bufferOffset] = (byte) ndx;
                    }
                    else {
                        rowBuffer[this.bufferOffset] = 0;
                        // A colour that no longer fits: auto mode uses the predefined palette.
                        if (paletteMode == 0)
                            useFixedPalette = true;
                    }
                }
                
                this.bufferOffset++;
                pos++;
            }
            // Auto mode switches to the predefined palette once a colour does not fit (above).
            if (paletteMode == 1) {
                useFixedPalette = true;
            }
        }
    }
    
    void quantizePixel(int pixelValue) {
        // Get red, green, and blue components of this pixel.
        int red = (pixelValue >> 16) & 0xff;
        int green = (pixelValue >> 8) & 0xff;
        int blue = (pixelValue & 0xff);
        
        int index = -1;
        
        // Pixels whose components differ by less than 24, or whose components
        // are all below 50, map to the nearest gray (steps of 6). Other pixels
        // map to the nearest color of the predefined palette.

        float redGreenDiff;
        float redBlueDiff;
        float blueGreenDiff;
        float maxDiff;
        
        redGreenDiff = Math.abs(red - green);
        redBlueDiff = Math.abs(red - blue);
        blueGreenDiff = Math.abs(blue - green);
        
        maxDiff = Math.max(redGreenDiff, redBlueDiff);
        
        maxDiff = Math.max(maxDiff, blueGreenDiff);
           
        int rgb;
        // Close components (spread below 24) or very dark pixels go to the gray ramp.
        if (maxDiff < 24 ||	(red < 50 && green < 50 && blue < 50)) {
            int value = (int) (0.30*red + 0.59*green + 0.11*blue);
            
            // Round to the nearest multiple of 6 and clamp to 6..252; e.g. luminance 100 gives
            // 102.
            value = (int) Math.round(value / 6.0) * 6;
            value = Math.max(value, 6);
            value = Math.min(value, 252);
            
            rgb = (value << 16) | (value << 8) | value;     
        }
        else {
            // Snap each component to the 50 + 41k grid; e.g. 120 gives 132, and values below 50
            // round to 50 or below and are raised to 50.
            red = (int) Math.round((red - 50) / 41.0) * 41 + 50;
            green = (int) Math.round((green - 50) / 41.0) * 41 + 50;
            blue = (int) Math.round((blue - 50) / 41.0) * 41 + 50;

            red = Math.max(red, 50);
            green = Math.max(green, 50);
            blue = Math.max(blue, 50);
            
            // Grid grays are not in the color cube, so they are rounded to the gray ramp; e.g. 132
            // gives 132, 173 gives 174.
            if (red == green && green == blue) {
                // Equal components map to a gray entry.   
                red = (int) Math.round((red / 6.0)) * 6;
                green = red;
                blue = red;
            }
            
            rgb = (red << 16) | (green << 8) | blue; 
        }
        
        // Find the palette index for this color
        index = paletteIndexCache.get(rgb);
            
        // If the specified color is in the cache of
        // predefined colors, then set the pixel to 
        // its index number, otherwise use 0.
        if (index >= 0)
            index = (byte) index;
        else
            index = 0;
        
        quantizedRows[this.bufferOffset] = (byte) index;
    }
    
    public synchronized void setPaletteMode(int paletteMode) {
        // Changing the mode drops the colors learned for the built palette, and the palette is
        // rebuilt on the next image.
        pixelIndexCache.clear();
        paletteReady = false;
        this.paletteMode = paletteMode;
    }

    public synchronized int getPaletteMode() {
        return paletteMode;
    }

    public void setPixels(int x, int y, int w, int h,
            ColorModel model, byte[] pixels, int pixelOffset, int scansize) {
        
        if (model == null || pixels == null) {
            return;
        }
        
        if (!paletteReady) {
            byte[] reds = new byte[256];
            byte[] blues = new byte[256];
            byte[] greens = new byte[256];
            ((IndexColorModel)model).getReds(reds);
            ((IndexColorModel)model).getGreens(greens);
            ((IndexColorModel)model).getBlues(blues);

            // Always 256 palette entries, whatever the color model's map size.
            for (int i = 0; i < 256; i++) {
                paletteData.write(reds[i]);
                paletteData.write(greens[i]);
                paletteData.write(blues[i]);
            }

            paletteReady = true;
        }
        
        placeByteRows(x, y, w, h, pixels, pixelOffset, scansize);
    }

    /**
     * Each row of byte pixels goes to its place in rowBuffer: filter byte 0 followed by the pixel
     * bytes, read from the producer's offset and scanlines.
     */
    protected void placeByteRows(int x, int y, int w, int h, byte[] pixels, int pixelOffset, int scansize) {
        for (int r = 0; r < h; r++) {
            rowBuffer[(y + r) * rowLength] = PngEncoder.FILTER_NONE;
            System.arraycopy(pixels, pixelOffset + r*scansize, rowBuffer, (y + r) * rowLength + 1 + x, w);
        }
    }

    /**
     * A hashtable that keeps tracks of unique colors.
     */
    class ColorMap {
        /**
         * Separate chaining; 101 buckets shared by up to 256 colors.
         */
        ColorMapEntry[] buckets = new ColorMapEntry[101];
        
        void put(int key, int value) {
            // The sign bit is masked so the remainder is never negative, even for colors with
            // alpha above 127.
            int ndx = (key & 0x7fffffff) % buckets.length;
            ColorMapEntry entry = buckets[ndx];
            while (entry != null) {
                if (entry.key == key) {
                    entry.value = value;
                    return;
                }                
                entry = entry.next;
            }
            entry = new ColorMapEntry();
            entry.key = key;
            entry.value = value;
            // New entries are put at the head of the bucket's chain.
            entry.next = buckets[ndx];
            buckets[ndx] = entry;
        }
        
        int get(int key) {
            int ndx = (key & 0x7fffffff) % buckets.length;
            ColorMapEntry entry = buckets[ndx];
            while (entry != null) {
                if (entry.key == key)
                    return entry.value;
                
                entry = entry.next;
            }
            // -1 means "not found"; stored indexes are always 0..255.
            return -1;
        }
        
        void clear() {
            for (int i = 0; i < buckets.length; i++)
                buckets[i] = null;
        }        
        
        class ColorMapEntry {
            int key;
            int value;
            ColorMapEntry next;
        }
    }
}
