package com.bridalix.image;

import java.awt.image.ColorModel;
import java.io.IOException;

/**
 * True color mode encoder. 
 * Image is encoded in png file as 8-bit per channel RGB values.
 * 
 */
public class TrueColorEncoder extends PngEncoderBase {

    TrueColorEncoder(int deflateLevel)  {
        super(deflateLevel);
        
        colorType = PngEncoder.COLOR_TRUECOLOR;
    }

    public void setPixels(int x, int y, int w, int h,
                          ColorModel model, int[] pixels, int pixelOffset, int scansize) { 
      
        if (model == null || pixels == null) {
            return;
        }

        int pos = 0;
        
        // One filter byte plus three bytes per pixel; e.g. width 100 needs 301 bytes. The buffer
        // only grows and is reused across rows and calls.
        if (rowBuffer == null || rowBuffer.length < w*3+1)
            rowBuffer = new byte[w*3+1];
        
        for (int r = 0; r < h; r++) {
            
            // Filter type 0 (none) for every row.
            rowBuffer[0] = PngEncoder.FILTER_NONE;
            
            // Row r starts at the producer's offset plus r scanlines; the model gives the ARGB.
            pos = pixelOffset + r*scansize;
            int rp = 1;
            for (int c = 0; c < w; c++) {
                int pixel = model.getRGB(pixels[pos]);
                rowBuffer[rp++] = (byte)((pixel >> 16) & 0xff);
                rowBuffer[rp++] = (byte)((pixel >> 8) & 0xff);
                rowBuffer[rp++] = (byte)((pixel & 0xff));
                pos++;
            }
            
            try {
                deflaterStream.write(rowBuffer, 0, w*3+1);
            }
            catch (IOException e) {
            }
        }
    }
}
