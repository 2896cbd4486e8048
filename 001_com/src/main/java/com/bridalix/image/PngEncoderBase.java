package com.bridalix.image;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Base class for PNG encoders.
 * 
 */
abstract class PngEncoderBase implements ImageConsumer {
    /**
     * Kept so imageComplete can detach this consumer from the producer.
     */
    private ImageProducer imageSource;

    protected ByteArrayOutputStream ihdrData;
    protected ByteArrayOutputStream idatData;
    
    protected DeflaterOutputStream deflaterStream;
    protected Deflater deflater;
    
    private CRC32 crc;
    
    /**
     * The PNG color type written to the IHDR chunk.
     */
    protected int colorType;

    /**
     * Buffer for the encoded pixel rows.
     */
    protected byte[] rowBuffer;    

    private boolean producing;

    /**
     * The status the producer passed to imageComplete.
     */
    private int imageStatus;

    PngEncoderBase(int deflateLevel)  {
        // Deflater accepts -1 (default) through 9.
        if (deflateLevel < -1 || deflateLevel > 9)
            throw new IllegalArgumentException("Invalid compression: " + deflateLevel);
        
        ihdrData = new ByteArrayOutputStream();
        idatData = new ByteArrayOutputStream();
        deflater = new Deflater(deflateLevel);
        crc = new CRC32();
    }
    
    /**
     * Set compression level.
     * @param deflateLevel The compression level, in the range -1..9
     * @see PngEncoder#setCompressionLevel(int)
     */
    void setCompressionLevel(int deflateLevel) {
        deflater.setLevel(deflateLevel);        
    }
    
    synchronized void encodeImage(Image img, DataOutputStream os) throws IOException {
        if (img == null || os == null)
            return;
        
        idatData.reset();
        // The identifier goes into the buffer first so the compressed data follows it and the CRC
        // covers both.
        idatData.write("IDAT".getBytes());
                
        // The Deflater is reused across images and must be reset before a new stream starts.
        deflater.reset();
        deflaterStream = new DeflaterOutputStream(idatData, deflater);

        // Pull the pixel data from the image producer and wait until
        // imageComplete() reports the end of production.
        
        producing = true;
        imageSource = img.getSource();
        imageSource.startProduction(this);
        
        // The producer may deliver pixels on another thread; encodeImage holds the lock and wait()
        // releases it so imageComplete can enter and clear producing.
        while (producing) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A producer that reports an error or an abort leaves the image incomplete.
        if (imageStatus == IMAGEERROR || imageStatus == IMAGEABORTED)
            throw new IOException("Image production failed (status " + imageStatus + ")");

        // The deflate stream must be finished before IDAT is written, or the chunk would be
        // incomplete.
        finishDeflate();
        writeChunks(os);
    } 
    
    protected void finishDeflate() {
        try {
            deflaterStream.finish();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /* (non-Javadoc)
     * @see java.awt.image.ImageConsumer#setDimensions(int, int)
     */
    public void setDimensions(int width, int height) {
        ihdrData.reset();
        try {                  
            DataOutputStream os = new DataOutputStream(ihdrData);
            os.write("IHDR".getBytes());
            os.writeInt(width);
            os.writeInt(height);
            os.write(8);                // Bit depth
            os.write(colorType);      
            os.write(0);      // Compression method
            os.write(0);      // Filter method
            os.write(0);      // Interlace method        
        }
        catch (IOException e) {
        }        
    }

    /* (non-Javadoc)
     * @see java.awt.image.ImageConsumer#setProperties(java.util.Hashtable)
     */
    public void setProperties(@SuppressWarnings("unused") Hashtable	props) {
    }

    /* (non-Javadoc)
     * @see java.awt.image.ImageConsumer#setColorModel(java.awt.image.ColorModel)
     */
    public void setColorModel(@SuppressWarnings("unused") ColorModel model) {
    }

    /**
     * Image data is encoded to rowBuffer. 
     */
    public abstract void setPixels(int x, int y, int w, int h,
            ColorModel model, int[] pixels, int pixelOffset, int scansize);
    
    /* (non-Javadoc)
     * @see java.awt.image.ImageConsumer#setPixels(int, int, int, int, java.awt.image.ColorModel, byte[], int, int)
     */
    public void setPixels(int x, int y, int w, int h,
            ColorModel model, byte[] pixels, int pixelOffset, int scansize) {
        
        if (model == null || pixels == null) {
            return;
        }
                
        // Byte pixels are widened without sign extension, so 0x80 becomes 128 and not -128.
        int[] intPixels = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++)
            intPixels[i] = (0x000000ff & pixels[i]);
        
        setPixels(x, y, w, h, model, intPixels, pixelOffset, scansize);
    }

    /* (non-Javadoc)
     * @see java.awt.image.ImageConsumer#setHints(int)
     */    
    public void setHints(@SuppressWarnings("unused") int hintFlags) {        
    }

    /* (non-Javadoc)
     * @see java.awt.image.ImageConsumer#imageComplete(int)
     */
    public synchronized void imageComplete(int status) {        
        // The producer is detached before the waiting encodeImage thread is woken.
        imageSource.removeConsumer(this);
        imageStatus = status;
        producing = false;
        notifyAll();
    }    
    
    /**
     * Writes the IHDR and IDAT chunks.
     */
    protected void writeChunks(DataOutputStream os) throws IOException {
        
        writeChunk(ihdrData, os);
        writeChunk(idatData, os);
    }
    
    protected void writeChunk(ByteArrayOutputStream buffer, DataOutputStream os) throws IOException {
        if (buffer == null || os == null)
            return;
        
        // The PNG length field counts only the data, not the 4-byte identifier at the start of the
        // buffer.
        os.writeInt(buffer.size()-4);  // Length, minus the chunk identifier
        byte[] b = buffer.toByteArray();
        os.write(b);                   // Chunk identifier + chunk data
        
        crc.reset();
        // The CRC covers the identifier and the data, but not the length.
        crc.update(b);
        os.writeInt((int)crc.getValue());
    }
}
