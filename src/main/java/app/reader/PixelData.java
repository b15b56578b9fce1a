/*
 * Immutable holder for a pixel byte array with its height, width and bits per pixel.
 */
package app.reader;

public final class PixelData {
    public final int height;
    public final int width;
    public final int bitsPerPixel;

    public final byte[] pixels;

    public PixelData(int height, int width, int bitsPerPixel, byte[] pixels) {
        this.height = height;
        this.width = width;
        this.bitsPerPixel = bitsPerPixel;
        this.pixels = pixels;
    }

    /**
     * Bytes in one row: width 100 at 24 bits gives 300; integer division drops partial bytes, so
     * width 3 at 1 bit gives 0.
     */
    public final int byteLength() {
        return (this.width * this.bitsPerPixel) / 8;
    }
}
