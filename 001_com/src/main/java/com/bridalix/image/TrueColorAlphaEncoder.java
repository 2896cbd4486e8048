package com.bridalix.image;

import java.awt.image.ColorModel;
import java.io.IOException;

/**
 * True color mode encoder with transparency.
 * Image is stored in PNG file as 8-bit per channel RGBA values.
 * 
 */
public class TrueColorAlphaEncoder extends TrueColorEncoder {
    
    TrueColorAlphaEncoder(int deflateLevel) {
        super(deflateLevel);
        
        // PngEncoder.COLOR_TRUECOLOR_ALPHA; rows are R, G, B, A per pixel.
        colorType = PngEncoder.COLOR_TRUECOLOR_ALPHA;
    }

    public void setPixels(int x, int y, int w, int h,
            ColorModel model, int[] pixels, int pixelOffset, int scansize) {

        if (model == null || pixels == null) {
            return;
        }
        
        int pos = 0;
        
        // Four bytes per pixel plus the filter byte: width 100 needs 401 bytes.
        if (rowBuffer == null || rowBuffer.length < w*4+1)
            rowBuffer = new byte[w*4+1];  // Allow room for the alpha channel
        
        for (int r = 0; r < h; r++) {
            rowBuffer[0] = PngEncoder.FILTER_NONE;
            
            // Row r starts at the producer's offset plus r scanlines; the model gives the ARGB.
            pos = pixelOffset + r*scansize;
            int rp = 1;
            for (int c = 0; c < w; c++) {
                int pixel = model.getRGB(pixels[pos]);
                rowBuffer[rp++] = (byte)((pixel >> 16) & 0xff);
                rowBuffer[rp++] = (byte)((pixel >> 8) & 0xff);
                rowBuffer[rp++] = (byte)((pixel & 0xff));
                // The alpha comes from the top 8 bits of the ARGB int and is written after blue,
                // as PNG RGBA requires.
                rowBuffer[rp++] = (byte)(((pixel >> 24) & 0xff));
                pos++;
            }
            
            try {
                deflaterStream.write(rowBuffer, 0, w*4+1);
            }
            catch (IOException e) {
            }
        }        
    }
}
