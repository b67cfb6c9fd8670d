// Stand-in for the JSR 184 class javax.microedition.m3g.Texture2D, for building and running without an M3G implementation.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_NEAREST = 210;
    public static final int FUNC_REPLACE = 228;
    public static final int WRAP_REPEAT = 241;

    private final Image2D image;
    private int blendColor;
    private int blending = 227; // FUNC_MODULATE
    private int wrapS = WRAP_REPEAT;
    private int wrapT = WRAP_REPEAT;
    private int levelFilter = FILTER_BASE_LEVEL;
    private int imageFilter = FILTER_NEAREST;

    /**
     * M3G throws NullPointerException for a null image and IllegalArgumentException for sides that
     * are not powers of two; this stub accepts any image.
     */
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
