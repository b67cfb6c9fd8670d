// Stand-in for the JSR 184 class javax.microedition.m3g.Texture2D, for building and running without an M3G implementation.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    private final Image2D image;
    private int blendColor;
    private int blending = 227; // FUNC_MODULATE
    private int wrapS = 241; // WRAP_REPEAT
    private int wrapT = 241; // WRAP_REPEAT
    private int levelFilter = 208; // FILTER_BASE_LEVEL
    private int imageFilter = 210; // FILTER_NEAREST

    public Texture2D(Image2D image) {
        this.image = image;
    }

    public void setBlendColor(int rgb) {
        blendColor = rgb;
    }

    public void setBlending(int func) {
        blending = func;
    }

    public void setWrapping(int wrapS, int wrapT) {
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }
}
