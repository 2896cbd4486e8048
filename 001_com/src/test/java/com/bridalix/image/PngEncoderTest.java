/*
 * Round-trip tests for PngEncoder. Images are encoded in each colour type and palette mode,
 * decoded again with ImageIO, and the pixels compared. The helpers build ARGB images, encode into
 * memory, decode, compute the expected gray, and compare pixels by hex. Sources include
 * BufferedImages of several types, MemoryImageSources with offsets and scanlines, a filter that
 * sends rows in pieces, and images that are still loading or broken. The last tests check
 * compression levels, the palette modes and the IDAT size.
 */
package com.bridalix.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class PngEncoderTest {

    /** 5x2: primaries, white, black, gray, two fully transparent and two half transparent pixels. */
    static final int[] PIXELS = {
        0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF, 0xFF000000,
        0xFF808080, 0x00000000, 0x00FF00FF, 0x8000FFFF, 0xC0123456 };

    static BufferedImage image(int w, int h, int[] argb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, w, h, argb, 0, w);
        return img;
    }

    static byte[] encode(PngEncoder enc, Image img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        enc.encode(img, out);
        return out.toByteArray();
    }

    static BufferedImage read(byte[] png) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(png));
    }

    /**
     * The palette mode is set before encoding, and the result is decoded straight from the bytes.
     */
    static BufferedImage roundTrip(int colorType, int paletteMode, Image img) throws IOException {
        PngEncoder enc = new PngEncoder(colorType);
        enc.setPaletteMode(paletteMode);
        return read(encode(enc, img));
    }

    static int gray(int argb) {
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        // Equal channels pass through unchanged. Other pixels use the 0.30/0.59/0.11 weights,
        // truncated, so pure red becomes 76.
        return r == g && r == b ? r : (int) (0.30 * r + 0.59 * g + 0.11 * b);
    }

    static void assertPixels(int[] expected, BufferedImage got) {
        int w = got.getWidth();
        int[] actual = got.getRGB(0, 0, w, got.getHeight(), null, 0, w);
        // Pixels are compared as hex strings, so a failure shows both colours.
        for (int i = 0; i < expected.length; i++)
            assertEquals(Integer.toHexString(expected[i]), Integer.toHexString(actual[i]), "pixel " + i);
    }

    static int[] opaque(int[] argb) {
        int[] out = new int[argb.length];
        for (int i = 0; i < argb.length; i++)
            out[i] = 0xFF000000 | argb[i];
        return out;
    }

    @Test
    void grayscaleWrites16BitGrayWithTheValueInBothBytes() throws IOException {
        BufferedImage got = roundTrip(PngEncoder.COLOR_GRAYSCALE, 0, image(5, 2, PIXELS));
        for (int i = 0; i < PIXELS.length; i++)
            assertEquals(gray(PIXELS[i]) * 257, got.getRaster().getSample(i % 5, i / 5, 0), "pixel " + i);
    }

    @Test
    void grayscaleAlphaWrites16BitGrayAndAlpha() throws IOException {
        BufferedImage got = roundTrip(PngEncoder.COLOR_GRAYSCALE_ALPHA, 0, image(5, 2, PIXELS));
        for (int i = 0; i < PIXELS.length; i++) {
            assertEquals(gray(PIXELS[i]) * 257, got.getRaster().getSample(i % 5, i / 5, 0), "gray " + i);
            // The unsigned shift turns alpha into 0..255, so 0x80 gives 0x8080.
            assertEquals((PIXELS[i] >>> 24) * 257, got.getRaster().getSample(i % 5, i / 5, 1), "alpha " + i);
        }
    }

    /** Colour type (2 truecolor, 6 +alpha, 3 indexed, 5 +alpha), palette mode, whether alpha is kept. */
    @ParameterizedTest
    @CsvSource({ "2, 0, false", "6, 0, true", "3, 2, false", "5, 0, true" })
    void colourTypesKeepRgbAndAlphaWhereTheyHaveIt(int colorType, int paletteMode, boolean alpha) throws IOException {
        assertPixels(alpha ? PIXELS : opaque(PIXELS), roundTrip(colorType, paletteMode, image(5, 2, PIXELS)));
    }

    /** Opaque colours on the predefined palette's grid, so every colour type can keep them exactly. */
    static final int[] GRID = { 0xFF3284D6, 0xFFFF3232, 0xFF32FF5B, 0xFFADD632, 0xFF666666, 0xFF0C0C0C };

    /** Every colour type (indexed with the predefined palette) keeps the 3x2 {@code argb}; gray by its high byte. */
    static void assertAllColourTypesKeep(int[] argb, Image img) throws IOException {
        // The colour and indexed types use palette mode 1 and must return the exact ARGB. The gray
        // types are compared by the high byte of their 16-bit samples, and type 4 must also be
        // fully opaque.
        for (int type : new int[] { 2, 6, 3, 5 })
            assertPixels(argb, roundTrip(type, 1, img));
        for (int type : new int[] { 0, 4 }) {
            BufferedImage got = roundTrip(type, 0, img);
            for (int i = 0; i < argb.length; i++) {
                assertEquals(gray(argb[i]), got.getRaster().getSample(i % 3, i / 3, 0) >> 8, "type " + type + " pixel " + i);
                if (type == 4)
                    assertEquals(255, got.getRaster().getSample(i % 3, i / 3, 1) >> 8, "alpha " + i);
            }
        }
    }

    @ParameterizedTest
    @ValueSource(ints = { BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_INT_BGR, BufferedImage.TYPE_BYTE_INDEXED })
    void pixelsAreReadThroughTheImagesColourModel(int imageType) throws IOException {
        BufferedImage img = new BufferedImage(3, 2, imageType);
        img.setRGB(0, 0, 3, 2, GRID, 0, 3);
        // The expected colours are read back from the image itself, so they are whatever its
        // colour model stored.
        assertAllColourTypesKeep(img.getRGB(0, 0, 3, 2, null, 0, 3), img);
    }

    @Test
    void producerOffsetScanlinesAndSeveralRowsPerCallAreHonoured() throws IOException {
        // The 3x2 image sits at offset 6 of a 5-wide array and comes in one call of two rows.
        int[] argb = new int[15];
        byte[] indices = new byte[15];
        for (int i = 0; i < 6; i++) {
            // Pixel i goes to row i / 3 and column i % 3 at offset 6 with a scanline of 5. For
            // example, i = 4 lands at 6 + 5 + 1 = 12.
            argb[6 + i / 3 * 5 + i % 3] = GRID[i];
            indices[6 + i / 3 * 5 + i % 3] = (byte) i;
        }
        Toolkit tk = Toolkit.getDefaultToolkit();
        assertAllColourTypesKeep(GRID, tk.createImage(new MemoryImageSource(3, 2, argb, 6, 5)));
        byte[][] rgb = new byte[3][6];
        for (int i = 0; i < 6; i++)
            for (int c = 0; c < 3; c++)
                rgb[c][i] = (byte) (GRID[i] >> 16 - 8 * c);
        // A 6-entry model in which index i is GRID[i], used together with the offset index array.
        IndexColorModel cm = new IndexColorModel(8, 6, rgb[0], rgb[1], rgb[2]);
        assertAllColourTypesKeep(GRID, tk.createImage(new MemoryImageSource(3, 2, cm, indices, 6, 5)));
        // Rows bottom-up, each as its right and then its left part: indexed modes place them by x and y.
        Image parts = tk.createImage(new FilteredImageSource(image(3, 2, GRID).getSource(), new ImageFilter() {
            public void setPixels(int x, int y, int w, int h, ColorModel m, int[] p, int off, int scan) {
                for (int r = h - 1; r >= 0; r--) {
                    // The right part of the row (w - 1 pixels from x + 1) is sent first and the
                    // single left pixel after it. Both offsets step r scanlines into the row.
                    consumer.setPixels(x + 1, y + r, w - 1, 1, m, p, off + r * scan + 1, scan);
                    consumer.setPixels(x, y + r, 1, 1, m, p, off + r * scan, scan);
                }
            }
        }));
        // Every palette mode of both indexed types must place the pieces correctly.
        for (int mode = 0; mode < 3; mode++)
            for (int type : new int[] { 3, 5 })
                assertPixels(GRID, roundTrip(type, mode, parts));
    }

    @Test
    void indexedModesTakeAnImageStillLoading() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image(3, 2, GRID), "png", png);
        for (int type : new int[] { 3, 5 })
            assertPixels(GRID, roundTrip(type, 2, Toolkit.getDefaultToolkit().createImage(png.toByteArray())));
    }

    @Test
    void aProducerErrorFailsTheEncode() {
        // Four bytes are not a valid image, so the producer reports an error and both types must
        // throw IOException.
        Image broken = Toolkit.getDefaultToolkit().createImage(new byte[] { 1, 2, 3, 4 });
        for (int type : new int[] { 2, 3 })
            assertThrows(IOException.class, () -> encode(new PngEncoder(type), broken));
    }

    @Test
    void compressionLevelChangesTheSizeNotThePixels() throws IOException {
        int[] stripes = new int[64 * 64];
        for (int i = 0; i < stripes.length; i++)
            stripes[i] = (i / 8) % 2 == 0 ? 0xFFFF0000 : 0xFF0000FF;
        BufferedImage img = image(64, 64, stripes);
        PngEncoder enc = new PngEncoder(PngEncoder.COLOR_TRUECOLOR, PngEncoder.BEST_COMPRESSION);
        byte[] best = encode(enc, img);
        enc.setCompressionLevel(0);
        byte[] stored = encode(enc, img);
        // At level 0 the data is stored uncompressed, so it is larger than the 64 * 64 * 3 bytes
        // of raw RGB.
        assertTrue(stored.length > 64 * 64 * 3, "level 0 stores the rows uncompressed: " + stored.length);
        assertTrue(best.length < 1000, "level 9 compresses: " + best.length);
        assertPixels(stripes, read(best));
        assertPixels(stripes, read(stored));
        // Level 10 and colour type 7 are both rejected.
        assertThrows(IllegalArgumentException.class, () -> new PngEncoder(PngEncoder.COLOR_TRUECOLOR, 10));
        assertThrows(IllegalArgumentException.class, () -> new PngEncoder(7));
    }

    // --- palette modes ---

    /** 300 distinct opaque colours, the last one off the predefined grid. */
    static int[] manyColours() {
        int[] argb = new int[300];
        for (int i = 0; i < 299; i++)
            argb[i] = 0xFF000040 | i << 8;
        argb[299] = 0xFF780AFA;
        return argb;
    }

    @Test
    void predefinedPaletteSnapsToTheGridAndKeepsOnlyFullTransparency() throws IOException {
        int[] argb = { 0xFF3284D6, 0xFF780AFA, 0xFF666666, 0x00FF0000, 0x80FF0000 };
        BufferedImage got = roundTrip(PngEncoder.COLOR_INDEXED_ALPHA, 1, image(5, 1, argb));
        // on-grid colour and gray stay; (120,10,250) -> (132,50,255); alpha 0 -> transparent index 0;
        // half transparent red -> opaque (255,50,50)
        assertPixels(new int[] { 0xFF3284D6, 0xFF8432FF, 0xFF666666, 0x00FFFFFF, 0xFFFF3232 }, got);
    }

    @Test
    void autoModeSwitchesToThePredefinedPaletteWhenTheColoursDoNotFit() throws IOException {
        // 300 colours do not fit in 256 entries, so mode 0 uses the predefined palette. The last
        // pixel, colour 299, snaps as in the test above.
        BufferedImage got = roundTrip(PngEncoder.COLOR_INDEXED, 0, image(20, 15, manyColours()));
        assertEquals(0xFF8432FF, got.getRGB(19, 14));
    }

    @Test
    void builtPaletteKeepsTheFirst256ColoursAndMapsTheRestToIndex0() throws IOException {
        int[] argb = manyColours();
        // Mode 2 gives the first 256 distinct colours their own entries, and the 44 colours after
        // them all come back as entry 0, the first colour.
        BufferedImage got = roundTrip(PngEncoder.COLOR_INDEXED, 2, image(20, 15, argb));
        int[] expected = argb.clone();
        for (int i = 256; i < expected.length; i++)
            expected[i] = argb[0];
        assertPixels(expected, got);
    }

    @Test
    void indexColorModelSourceWritesEachRowOnce() throws IOException {
        BufferedImage img = new BufferedImage(10, 4, BufferedImage.TYPE_BYTE_INDEXED);
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 10; x++)
                img.setRGB(x, y, 0xFF000000 | (x * 51 % 256) << 16 | y * 85);
        int[] expected = img.getRGB(0, 0, 10, 4, null, 0, 10);
        for (int type : new int[] { PngEncoder.COLOR_INDEXED, PngEncoder.COLOR_INDEXED_ALPHA }) {
            byte[] png = encode(new PngEncoder(type), img);
            // Each row is 1 filter byte plus 10 index bytes, so 4 rows inflate to exactly 44
            // bytes.
            assertEquals(11 * 4, inflatedImageData(png), "type " + type);
            assertPixels(expected, read(png));
        }
    }

    /** Length of the image data after inflating all IDAT chunks. */
    static int inflatedImageData(byte[] png) throws IOException {
        // The 8-byte signature is skipped. After it, each chunk is read as length, type, data and
        // CRC.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(png, 8, png.length - 8));
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        while (in.available() > 0) {
            byte[] data = new byte[in.readInt()];
            String type = new String(in.readNBytes(4), "US-ASCII");
            in.readFully(data);
            in.readInt();
            if (type.equals("IDAT"))
                idat.write(data);
        }
        // The IDAT chunks together form one zlib stream, so they are joined before inflating.
        return new InflaterInputStream(new ByteArrayInputStream(idat.toByteArray())).readAllBytes().length;
    }
}
