// Stand-in for the JSR 184 class javax.microedition.m3g.Image2D, for building and running without an M3G implementation.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final int width;
    private final int height;
    private byte[] pixels;
    private byte[] palette;

    /**
     * Only the width and height are taken from the image here, while M3G also copies its pixels.
     */
    public Image2D(int format, Object image) {
        Image source = (Image) image;
        this.format = format;
        this.width = source.getWidth();
        this.height = source.getHeight();
    }

    public Image2D(int format, int width, int height, byte[] image) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = image.clone();
    }

    public Image2D(int format, int width, int height, byte[] image, byte[] palette) {
        this(format, width, height, image);
        this.palette = palette.clone();
    }

    public Image2D(int format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
    }
}
