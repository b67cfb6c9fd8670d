// Stand-in for the JSR 184 class javax.microedition.m3g.Object3D, for building and running without an M3G implementation.
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D {
    private int userID;
    private Object userObject;
    private final Vector<AnimationTrack> animationTracks = new Vector<AnimationTrack>();

    Object3D() {
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    /**
     * Null and repeated tracks are stored; M3G throws.
     */
    public void addAnimationTrack(AnimationTrack animationTrack) {
        animationTracks.addElement(animationTrack);
    }
}
