// Stand-in for the JSR 184 class javax.microedition.m3g.Graphics3D, for building and running without an M3G implementation.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

// Keeps its state but draws no 3D content; clear(Background) fills the viewport with the background colour.
public class Graphics3D {
    private static Graphics3D instance;

    private Graphics target;
    private boolean depthBufferEnable;
    private int hints;
    private int viewportX, viewportY, viewportWidth, viewportHeight;
    private Camera camera;
    private final Transform cameraTransform = new Transform();

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = (Graphics) target;
        this.depthBufferEnable = depthBuffer;
        this.hints = hints;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        if (transform == null) {
            cameraTransform.setIdentity();
        } else {
            float[] matrix = new float[16];
            transform.get(matrix);
            cameraTransform.set(matrix);
        }
    }

    /**
     * Unlike M3G, which also clears the depth buffer and draws the background image, this only
     * fills the viewport with the colour's RGB part and ignores depthClearEnable and the image.
     */
    public void clear(Background background) {
        if (background != null && !background.colorClearEnable) {
            return;
        }
        int previousColor = target.getColor();
        target.setColor(background == null ? 0 : background.color & 0xFFFFFF);
        target.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
        target.setColor(previousColor);
    }

    public void render(Node node, Transform transform) {
    }
}
