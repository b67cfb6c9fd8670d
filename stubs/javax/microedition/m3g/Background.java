// Stand-in for the JSR 184 class javax.microedition.m3g.Background, for building and running without an M3G implementation.
package javax.microedition.m3g;

public class Background extends Object3D {
    // Read by Graphics3D.clear.
    int color;
    boolean colorClearEnable = true;
    private boolean depthClearEnable = true;
    private Image2D image;
    private int imageModeX = 32; // BORDER
    private int imageModeY = 32; // BORDER
    private int cropX, cropY, cropWidth, cropHeight;

    public void setColor(int argb) {
        color = argb;
    }

    /**
     * M3G rejects an image that is not RGB or RGBA with IllegalArgumentException; this stub
     * accepts any image.
     */
    public void setImage(Image2D image) {
        this.image = image;
    }

    public void setImageMode(int modeX, int modeY) {
        imageModeX = modeX;
        imageModeY = modeY;
    }

    public void setCrop(int cropX, int cropY, int width, int height) {
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropWidth = width;
        this.cropHeight = height;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClearEnable = enable;
    }

    public void setColorClearEnable(boolean enable) {
        colorClearEnable = enable;
    }
}
