// Stand-in for the JSR 184 class javax.microedition.m3g.KeyframeSequence, for building and running without an M3G implementation.
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {
    private final int interpolation;
    private final int[] times;
    private final float[][] values;
    private int repeatMode = 192; // CONSTANT
    private int duration;
    private int validRangeFirst;
    private int validRangeLast;

    public KeyframeSequence(int numKeyframes, int numComponents, int interpolation) {
        this.interpolation = interpolation;
        this.times = new int[numKeyframes];
        this.values = new float[numKeyframes][numComponents];
        this.validRangeLast = numKeyframes - 1;
    }

    public void setRepeatMode(int mode) {
        repeatMode = mode;
    }

    /**
     * M3G throws IllegalArgumentException for a duration of zero or less; this stub stores any
     * value.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setValidRange(int first, int last) {
        validRangeFirst = first;
        validRangeLast = last;
    }

    public void setKeyframe(int index, int time, float[] value) {
        times[index] = time;
        System.arraycopy(value, 0, values[index], 0, values[index].length);
    }
}
