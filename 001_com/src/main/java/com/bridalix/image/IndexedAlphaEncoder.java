package com.bridalix.image;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Indexed color mode encoder with transparency. 
 * Pixel data is 8-bit per pixel; the palette's alpha values are
 * written to a tRNS chunk.
 * 
 */
public class IndexedAlphaEncoder extends IndexedEncoder {
    /**
     * tRNS data for the built palette and for the predefined palette
     * (where only index 0 is transparent).
     */
    protected ByteArrayOutputStream alphaData, binaryAlphaData;
    
    /**
     * True once the leading tRNS entry for the predefined palette has been written for the current
     * image; reset in encodeImage so each image writes it once.
     */
    private boolean trnsStarted;

    IndexedAlphaEncoder(int deflateLevel)  {
        super(deflateLevel);
        
        alphaData = new ByteArrayOutputStream();
        binaryAlphaData = new ByteArrayOutputStream();
        // PngEncoder.COLOR_INDEXED_ALPHA; the value written to IHDR is always 3 (see
        // setDimensions), since the alpha goes to tRNS.
        colorType = PngEncoder.COLOR_INDEXED_ALPHA;
    }

    synchronized void encodeImage(Image img, DataOutputStream os) throws IOException {
        // Both tRNS buffers start with the chunk identifier so writeChunk can subtract 4 for the
        // length and include the identifier in the CRC.
        alphaData.reset();
        alphaData.write("tRNS".getBytes());
        binaryAlphaData.reset();
        binaryAlphaData.write("tRNS".getBytes());
        
        trnsStarted = false;
        
        super.encodeImage(img, os);
    }

    /**
     * PLTE must come before tRNS, and both before IDAT; the tRNS chunk written must match the
     * palette chosen.
     */
    protected void writeChunks(DataOutputStream os) throws IOException {
        
        writeChunk(ihdrData, os);
        if (!useFixedPalette) {
            writeChunk(paletteData, os);
            writeChunk(alphaData, os);
        }
        else {
            writeChunk(fixedPaletteData, os);
            writeChunk(binaryAlphaData, os);
        }
        writeChunk(idatData, os);
    }
    
    /**
     * Overridden to write color type 3 instead of colorType (5), because an indexed PNG with
     * transparency is still type 3 plus a tRNS chunk. The row buffers are sized first.
     */
    public void setDimensions(int width, int height) {
        super.setDimensions(width, height);
        ihdrData.reset();
        try {                  
            DataOutputStream os = new DataOutputStream(ihdrData);
            os.write("IHDR".getBytes());
            os.writeInt(width);
            os.writeInt(height);
            os.write(8);      // Bit depth
            os.write(PngEncoder.COLOR_INDEXED);      // Color type (indexed)
            os.write(0);      // Compression method
            os.write(0);      // Filter method
            os.write(0);      // Interlace method        
        }
        catch (IOException e) {
        }
    }
    
    public void setPixels(int x, int y, int w, int h,
            ColorModel model, int[] pixels, int pixelOffset, int scansize) {

        if (model == null || pixels == null) {
            return;
        }
        
        // Palette modes: 0 = auto, 1 = predefined palette, 2 = palette built from the image
        if (!paletteReady && (paletteMode == 1 || paletteMode == 0)) {
            buildFixedPalette();
            paletteReady = true;
        }
        
        int pos = 0;

        // The predefined palette's first entry gets alpha 0, so index 0 is the only transparent
        // entry; the three leading white entries make index 0 usable for this.
        if (!trnsStarted) {
            binaryAlphaData.write(0);
            trnsStarted = true;
        }         

        // Palette bytes in use, without the 4-byte "PLTE" identifier; e.g. 12 bytes means 4
        // entries, so the next new color gets index 4.
        paletteBytes = paletteData.size() - 4;
        
        for (int r = 0; r < h; r++) {
            // Rows are placed by y and x and read from the producer's offset and scanlines.
            this.bufferOffset = (y + r) * rowLength;
            quantizedRows[this.bufferOffset] = PngEncoder.FILTER_NONE;
            rowBuffer[this.bufferOffset] = PngEncoder.FILTER_NONE;
            this.bufferOffset += 1 + x;
            pos = pixelOffset + r*scansize;
            for (int c = 0; c < w; c++) {
                
                if (paletteMode == 1 || paletteMode == 0) {
                    // Fully transparent pixels go to index 0, the one entry that binaryAlphaData
                    // marks as transparent.
                    if (model.getAlpha(pixels[pos]) == 0)
                        quantizedRows[this.bufferOffset] = 0;  // transparent pixel index
                    else
                        quantizePixel(model.getRGB(pixels[pos]));
                }                       
                
                if (paletteMode == 2 || paletteMode == 0) {
                    int ndx = pixelIndexCache.get(pixels[pos]);
                    // At most 256 entries (768 bytes); once full, unknown colors get -1 and are
                    // written as index 0.
                    if (ndx == -1 && paletteBytes < 256*3) {
                        
                         paletteData.write((byte) model.getRed(pixels[pos]));
                         paletteData.write((byte) model.getGreen(pixels[pos]));
                         paletteData.write((byte) model.getBlue(pixels[pos]));
                         // One alpha byte per palette entry, so alphaData stays in step with
                         // paletteData.
                         alphaData.write((byte) model.getAlpha(pixels[pos]));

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
            
            // In auto mode, a colour that does not fit (above) switches the whole image to the
            // predefined palette.
            if (paletteMode == 1) {
                useFixedPalette = true;
            }
        }
    }
    
    public void setPixels(int x, int y, int w, int h,
            ColorModel model, byte[] pixels, int pixelOffset, int scansize) {
        
        if (model == null || pixels == null) {
            return;
        }
        
        // Byte pixels come with an IndexColorModel; its 256 entries are copied as the palette and
        // its alphas as tRNS, once per image.
        if (!paletteReady) {
            byte[] alphas = new byte[256];
            byte[] reds = new byte[256];
            byte[] greens = new byte[256];
            byte[] blues = new byte[256];
            ((IndexColorModel)model).getAlphas(alphas);
            ((IndexColorModel)model).getReds(reds);
            ((IndexColorModel)model).getGreens(greens);
            ((IndexColorModel)model).getBlues(blues);

            for (int i = 0; i < 256; i++) {
                paletteData.write(reds[i]);
                paletteData.write(greens[i]);
                paletteData.write(blues[i]);
                alphaData.write(alphas[i]);
             }

            paletteReady = true;
        }
        
        placeByteRows(x, y, w, h, pixels, pixelOffset, scansize);
    }
}
