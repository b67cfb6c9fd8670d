// Stand-in for the JSR 184 class javax.microedition.m3g.World, for building and running without an M3G implementation.
package javax.microedition.m3g;

public class World extends Group {
    private Camera activeCamera;
    private Background background;

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }
}
