// Stand-in for the JSR 184 class javax.microedition.m3g.MorphingMesh, for building and running without an M3G implementation.
package javax.microedition.m3g;

public class MorphingMesh extends Mesh {
    private final VertexBuffer[] targets;
    private final float[] weights;

    public MorphingMesh(VertexBuffer base, VertexBuffer[] targets, IndexBuffer[] submeshes, Appearance[] appearances) {
        super(base, submeshes, appearances);
        this.targets = targets.clone();
        this.weights = new float[targets.length];
    }

    public void setWeights(float[] weights) {
        System.arraycopy(weights, 0, this.weights, 0, this.weights.length);
    }
}
