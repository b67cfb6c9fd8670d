// Stand-in for the JSR 184 class javax.microedition.m3g.Sprite3D, for building and running without an M3G implementation.
package javax.microedition.m3g;

public class Sprite3D extends Node {
    private final boolean scaled;
    private final Image2D image;
    private final Appearance appearance;
    private int cropX, cropY, cropWidth, cropHeight;

    /**
     * A null image is stored; M3G throws.
     */
    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
    }

    public void setCrop(int cropX, int cropY, int width, int height) {
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropWidth = width;
        this.cropHeight = height;
    }
}
