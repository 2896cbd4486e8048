package com.bridalix.image;

import java.awt.image.ColorModel;
import java.io.IOException;

/**
 * Grayscale color mode encoder with transparency.
 * Gray value and alpha are stored in PNG file at 16-bit resolution.
 * 
 */
public class GrayscaleAlphaEncoder extends GrayscaleEncoder {
    
    GrayscaleAlphaEncoder(int deflateLevel) {
        super(deflateLevel);
        
        // PngEncoder.COLOR_GRAYSCALE_ALPHA: 16-bit gray then 16-bit alpha per pixel.
        colorType = PngEncoder.COLOR_GRAYSCALE_ALPHA;
    }

    public void setPixels(int x, int y, int w, int h,
            ColorModel model, int[] pixels, int pixelOffset, int scansize) {

        if (model == null || pixels == null) {
            return;
        }
        
        int pos = 0;
        
        // Two bytes of gray and two of alpha per pixel plus the filter byte: width 10 needs 41
        // bytes.
        if (rowBuffer == null || rowBuffer.length < w*4+1)
            rowBuffer = new byte[w*4+1];  // Allow room for 16-bit alpha
        
        for (int r = 0; r < h; r++) {
            rowBuffer[0] = PngEncoder.FILTER_NONE;
            
            // Row r starts at the producer's offset plus r scanlines; the model gives the ARGB.
            pos = pixelOffset + r*scansize;
            int rp = 1;
            for (int c = 0; c < w; c++) {

                int pixel = model.getRGB(pixels[pos]);
                int a = (pixel >> 24) & 0xff;
                
                int red = (pixel >> 16) & 0xff;
                int green = (pixel >> 8) & 0xff;
                int blue = (pixel & 0xff);
                
                if ((red == green) && (red == blue)) {
                    rowBuffer[rp++] = (byte) red;
                }
                else {
                    int scaledValue = (int) (0.30*red + 0.59*green + 0.11*blue);
                    
                    rowBuffer[rp++] = (byte) scaledValue;
                }
                
                // The low gray byte repeats the high byte (v*257).
                rowBuffer[rp] = rowBuffer[rp-1];
                rp++;   // Lower byte of the 16-bit gray value
                
                // PNG samples are big-endian; alpha goes in both bytes (a*257), so 255 is fully
                // opaque 0xFFFF.
                rowBuffer[rp++] = (byte) a;
                rowBuffer[rp++] = (byte) a;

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
