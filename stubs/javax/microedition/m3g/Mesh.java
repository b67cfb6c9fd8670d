// Stand-in for the JSR 184 class javax.microedition.m3g.Mesh, for building and running without an M3G implementation.
package javax.microedition.m3g;

public class Mesh extends Node {
    private final VertexBuffer vertices;
    private final IndexBuffer[] submeshes;
    private final Appearance[] appearances;

    /**
     * A null vertex buffer or an empty submesh array is accepted here, where M3G throws
     * NullPointerException or IllegalArgumentException.
     */
    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        this.vertices = vertices;
        this.submeshes = submeshes.clone();
        this.appearances = new Appearance[submeshes.length];
        if (appearances != null) {
            System.arraycopy(appearances, 0, this.appearances, 0, submeshes.length);
        }
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }
}
