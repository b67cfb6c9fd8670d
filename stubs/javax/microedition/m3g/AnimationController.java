// Stand-in for the JSR 184 class javax.microedition.m3g.AnimationController, for building and running without an M3G implementation.
package javax.microedition.m3g;

public class AnimationController extends Object3D {
    private float speed = 1;
    private float weight = 1;
    private int activeIntervalStart;
    private int activeIntervalEnd;
    // The reference point: sequence time referenceSequenceTime at world time referenceWorldTime.
    private float referenceSequenceTime;
    private int referenceWorldTime;

    public void setSpeed(float speed, int worldTime) {
        referenceSequenceTime += this.speed * (worldTime - referenceWorldTime);
        referenceWorldTime = worldTime;
        this.speed = speed;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    /**
     * No check here; JSR 184 throws IllegalArgumentException when start > end.
     */
    public void setActiveInterval(int start, int end) {
        activeIntervalStart = start;
        activeIntervalEnd = end;
    }

    public void setPosition(float sequenceTime, int worldTime) {
        referenceSequenceTime = sequenceTime;
        referenceWorldTime = worldTime;
    }
}
