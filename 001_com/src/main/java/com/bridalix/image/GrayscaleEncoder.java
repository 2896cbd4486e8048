package com.bridalix.image;

import java.awt.image.ColorModel;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Grayscale color mode encoder. 
 * Image is stored in PNG file at 16-bit resolution.
 * 
 */
public class GrayscaleEncoder extends PngEncoderBase {
    
    GrayscaleEncoder(int deflateLevel)  {
        super(deflateLevel);
    
        // PngEncoder.COLOR_GRAYSCALE; bit depth is written as 16 in setDimensions.
        colorType = PngEncoder.COLOR_GRAYSCALE;
    }
    
    public void setDimensions(int width, int height) {
        ihdrData.reset();
        try {                  
            DataOutputStream os = new DataOutputStream(ihdrData);
            os.write("IHDR".getBytes());
            os.writeInt(width);
            os.writeInt(height);
            os.write(16);                // Bit depth (16 bit grayscale)
            os.write(colorType);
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

        int pos = 0;
        
        // Each 16-bit sample takes two bytes, plus the filter byte: width 100 needs 201 bytes.
        if (rowBuffer == null || rowBuffer.length < w*2+1)
            rowBuffer = new byte[w*2+1];
        
        for (int r = 0; r < h; r++) {
            rowBuffer[0] = PngEncoder.FILTER_NONE;
            
            // Row r starts at the producer's offset plus r scanlines; the model gives the ARGB.
            pos = pixelOffset + r*scansize;
            int rp = 1;
            for (int c = 0; c < w; c++) {

                int pixel = model.getRGB(pixels[pos]);
                int red = (pixel >> 16) & 0xff;
                int green = (pixel >> 8) & 0xff;
                int blue = (pixel & 0xff);
                
                // Equal components are copied as they are, so exact grays are not changed by
                // rounding.
                if ((red == green) && (red == blue))
                    rowBuffer[rp++] = (byte) red;
                else {
                    // Weighted luminance; e.g. (255, 0, 0) gives 76.5, stored as 76.
                    double scaledValue = 0.30*red + 0.59*green + 0.11*blue;
                    
                    rowBuffer[rp++] = (byte) scaledValue;
                }
                
                // The low byte repeats the high byte, so the 8-bit gray v becomes v*257 and white
                // reaches 0xFFFF.
                rowBuffer[rp] = rowBuffer[rp-1];
                rp++;   // Lower byte here for 16-bit depth
                
                pos++;
            }
            
            try {
                deflaterStream.write(rowBuffer, 0, w*2+1);
            }
            catch (IOException e) {
            }
        }
    }
}
