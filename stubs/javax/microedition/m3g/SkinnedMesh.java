// Stand-in for the JSR 184 class javax.microedition.m3g.SkinnedMesh, for building and running without an M3G implementation.
package javax.microedition.m3g;

import java.util.Vector;

public class SkinnedMesh extends Mesh {
    private final Group skeleton;
    private final Vector<Node> bones = new Vector<Node>();
    // weight, firstVertex, numVertices for each entry in bones
    private final Vector<int[]> boneRanges = new Vector<int[]>();

    public SkinnedMesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances, Group skeleton) {
        super(vertices, submeshes, appearances);
        this.skeleton = skeleton;
    }

    /**
     * Nothing is checked; M3G throws on a non-positive weight or count.
     */
    public void addTransform(Node bone, int weight, int firstVertex, int numVertices) {
        bones.addElement(bone);
        boneRanges.addElement(new int[] {weight, firstVertex, numVertices});
    }
}
