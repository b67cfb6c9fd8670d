// Stand-in for the JSR 184 class javax.microedition.m3g.AnimationTrack, for building and running without an M3G implementation.
package javax.microedition.m3g;

public class AnimationTrack extends Object3D {
    private final KeyframeSequence sequence;
    private final int property;
    private AnimationController controller;

    /**
     * No checks; JSR 184 rejects a null sequence or bad property.
     */
    public AnimationTrack(KeyframeSequence sequence, int property) {
        this.sequence = sequence;
        this.property = property;
    }

    public void setController(AnimationController controller) {
        this.controller = controller;
    }
}
