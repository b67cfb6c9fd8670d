// Stand-in for the JSR 184 class javax.microedition.m3g.Node, for building and running without an M3G implementation.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    private boolean renderingEnable = true;
    private boolean pickingEnable = true;
    private float alphaFactor = 1;
    private int scope = -1;
    private Node zReference;
    private int zTarget = 144; // NONE
    private Node yReference;
    private int yTarget = 144; // NONE

    Node() {
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnable = enable;
    }

    public void setPickingEnable(boolean enable) {
        pickingEnable = enable;
    }

    /**
     * M3G throws IllegalArgumentException for an alpha factor outside [0, 1]; this stub stores any
     * value.
     */
    public void setAlphaFactor(float alphaFactor) {
        this.alphaFactor = alphaFactor;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public void setAlignment(Node zRef, int zTarget, Node yRef, int yTarget) {
        this.zReference = zRef;
        this.zTarget = zTarget;
        this.yReference = yRef;
        this.yTarget = yTarget;
    }
}
