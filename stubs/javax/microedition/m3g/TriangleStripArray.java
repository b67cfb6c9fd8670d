// Stand-in for the JSR 184 class javax.microedition.m3g.TriangleStripArray, for building and running without an M3G implementation.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    private final int[] indices;
    private final int[] stripLengths;

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        this.indices = indices.clone();
        this.stripLengths = stripLengths.clone();
    }

    /**
     * Strip lengths under 3 are accepted here, while M3G rejects them with
     * IllegalArgumentException.
     */
    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        int count = 0;
        for (int i = 0; i < stripLengths.length; i++) {
            count += stripLengths[i];
        }
        this.indices = new int[count];
        for (int i = 0; i < count; i++) {
            indices[i] = firstIndex + i;
        }
        this.stripLengths = stripLengths.clone();
    }
}
