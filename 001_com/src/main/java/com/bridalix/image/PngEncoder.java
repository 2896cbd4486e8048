package com.bridalix.image;

import java.awt.Image;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * A Java PNG Encoder. Encodes images to grayscale, truecolor or indexed
 * PNG data, with or without transparency.
 * 
 */
public class PngEncoder {
    
    /**
     * Grayscale mode. Image is stored in PNG file at 16-bit resolution.
     */
    public static final int COLOR_GRAYSCALE = 0;
    
    /**
     * Truecolor mode. Image is stored in PNG file as 8-bit per channel RGB values.
     */
    public static final int COLOR_TRUECOLOR = 2;
    
    /**
     * Indexed mode. Pixel data is in 8-bit per pixel format (values up to 256).
     * Palette data is in 24-bit per pixel format.
     */
    public static final int COLOR_INDEXED = 3;
    
    /**
     * Grayscale mode with transparency. Value and alpha are stored in PNG file at 16-bit resolution.
     */
    public static final int COLOR_GRAYSCALE_ALPHA = 4;
    
    /**
     * Indexed mode with transparency. Pixel data is 8-bit per pixel with a 256-color palette;
     * the palette's alpha values are stored in a tRNS chunk.
     */
    public static final int COLOR_INDEXED_ALPHA = 5;
    
    /**
     * Truecolor mode with transparency. Image is stored in PNG file as 8-bit per channel RGBA values.
     */
    public static final int COLOR_TRUECOLOR_ALPHA = 6;
    
    
    public static final int FILTER_NONE = 0;
    
    public static final int FILTER_SUB = 1;
    
    public static final int FILTER_UP = 2;

    /**
     * Use default compression level (-1). Balances time vs. output size. 
     * Same as compression level 6.
     */
    public static final int DEFAULT_COMPRESSION = Deflater.DEFAULT_COMPRESSION;
    
    /**
     * Use least compression (1) and time. 
     */
    public static final int BEST_SPEED = Deflater.BEST_SPEED;
    
    /**
     * Use most compression (9) and time. 
     */
    public static final int BEST_COMPRESSION = Deflater.BEST_COMPRESSION;

    private static final byte[] PNG_SIGNATURE = new byte[]{
        (byte)0x89, (byte)0x50, (byte)0x4e, (byte)0x47, (byte)0x0d, (byte)0x0a, (byte)0x1a, (byte)0x0a};
    
    /**
     * A complete IEND chunk: zero length, the identifier, and its fixed CRC.
     */
    private static final byte[] IEND_CHUNK = new byte[]{
        0, 0, 0, 0, 
        73, 69, 78, 68,
        (byte)0xae, (byte)0x42, (byte)0x60, (byte)0x82};

    private int colorType;
    
    private int compressionLevel;
    
    private PngEncoderBase encoder;
    
    /**
     * Creates a truecolor PNG encoder using the default compression.
     */
    public PngEncoder() {
        this(COLOR_TRUECOLOR);
    } 

    /**
     * Creates a PNG encoder using the default compression. 
     * @param colorType The output color type (COLOR_GRAYSCALE, COLOR_GRAYSCALE_ALPHA,
     * COLOR_INDEXED, COLOR_INDEXED_ALPHA, COLOR_TRUECOLOR or COLOR_TRUECOLOR_ALPHA).
     */
    public PngEncoder(int colorType) {
        this(colorType, DEFAULT_COMPRESSION);
    }
    
    /**
     * Creates a PNG encoder.
     * @param colorType The output color type (COLOR_GRAYSCALE, COLOR_GRAYSCALE_ALPHA,
     * COLOR_INDEXED, COLOR_INDEXED_ALPHA, COLOR_TRUECOLOR or COLOR_TRUECOLOR_ALPHA).
     * @param compressionLevel The compression level to use (DEFAULT_COMPRESSION, BEST_COMPRESSION, BEST_SPEED or levels in the range 1..9).
     */
    public PngEncoder(int colorType, int compressionLevel) {
        // Kept so setColorType can build the new encoder with the same level.
        this.compressionLevel = compressionLevel;
        initEncoder(colorType, compressionLevel);
    }

    private void initEncoder(int colorType, int deflateLevel) {
        // The constants match the PNG color types, except COLOR_INDEXED_ALPHA, which is written as
        // type 3 with a tRNS chunk.
        switch (colorType) {
            case COLOR_GRAYSCALE:
                this.encoder =  new GrayscaleEncoder(deflateLevel);
                break;
            case COLOR_TRUECOLOR:
                this.encoder =  new TrueColorEncoder(deflateLevel);
                break;
            case COLOR_INDEXED:
                this.encoder =  new IndexedEncoder(deflateLevel);
                break;
            case COLOR_GRAYSCALE_ALPHA:
                this.encoder =  new GrayscaleAlphaEncoder(deflateLevel);
                break;
            case COLOR_INDEXED_ALPHA:
                this.encoder =  new IndexedAlphaEncoder(deflateLevel);
                break;
            case COLOR_TRUECOLOR_ALPHA:
                this.encoder =  new TrueColorAlphaEncoder(deflateLevel);
                break;
            default: 
                throw new IllegalArgumentException("Invalid colorType, must be COLOR_INDEXED, COLOR_TRUECOLOR, COLOR_GRAYSCALE, COLOR_INDEXED_ALPHA, COLOR_TRUECOLOR_ALPHA or COLOR_GRAYSCALE_ALPHA");       
        }
        // Set only once the type is known to be valid, so a rejected type leaves the old one.
        this.colorType = colorType;
    }
    
    synchronized public void setColorType(int colorType) {
        // A new encoder is built, so a palette mode set earlier goes back to 0.
        initEncoder(colorType, this.compressionLevel);
    }    
    
    synchronized public int getColorType() {
        return this.colorType;
    }    

    /**
     * Sets the color palette mode. Only used for COLOR_INDEXED_ALPHA and COLOR_INDEXED images.
     * <pre>
     * 0: the palette is built from the image colors; once more than 256 colors
     *    are found, the predefined palette is used instead.
     * 1: the colors are quantized to the predefined palette.
     * 2: the palette is built from the image colors (at most 256 entries).
     * </pre>
     * @param paletteMode The color palette mode (0, 1 or 2)
     */
    synchronized public void setPaletteMode(int paletteMode) {
        // Ignored for non-indexed encoders; IndexedAlphaEncoder is an IndexedEncoder and is
        // covered too.
        if (encoder instanceof IndexedEncoder)
            ((IndexedEncoder) this.encoder).setPaletteMode(paletteMode);
   }
    
    /**
     * Gets the color palette mode, or -1 if the color type is not indexed.
     * @see PngEncoder#setPaletteMode(int)
     */
    synchronized public int getPaletteMode() {
        if (encoder instanceof IndexedEncoder)
            return ((IndexedEncoder) this.encoder).getPaletteMode();
        else
            return -1;
    }    

    /**
     * Sets the ZLIB/Deflate compression level (-1..9). Higher values means better compression,
     * but longer encoding time. Special values: BEST_SPEED (1), BEST_COMPRESSION (9), 
     * DEFAULT_COMPRESSION (-1), i.e. the default Deflate compression (equals to 6).
     */
    synchronized public void setCompressionLevel(int compressionLevel) {
        this.compressionLevel = compressionLevel;
        // The Deflater's level applies from the next deflate call, so a change during encoding can
        // affect the data still to come.
        encoder.setCompressionLevel(compressionLevel);
    }
           
    /**
     * Returns the version number of the library.
     */
    public static String getVersion() {
        return "2.0.2";
    }
    
    /**
     * Prints version details.
     */
    public static void printVersion(@SuppressWarnings("unused") String[] args) {
        System.out.println("Java PngEncoder " + getVersion());
        System.out.println("Copyright 2003-2006, Example Corp.");
    }

    /**
     * Encode image to a PNG file containing a single image.
     * 
     * @param img The image.
     * @param os The output stream.
     * @throws IOException
     */
     synchronized public void encode(Image img, OutputStream os) throws IOException {

        if (img == null || img.getSource() == null || os == null)
            return;
        
        // The signature and IEND are written here; the encoder writes only the chunks in between.
        os.write(PNG_SIGNATURE);

        encoder.encodeImage(img, new DataOutputStream(os));

        os.write(IEND_CHUNK);
    }
}
