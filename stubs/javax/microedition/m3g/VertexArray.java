// Stand-in for the JSR 184 class javax.microedition.m3g.VertexArray, for building and running without an M3G implementation.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    // Package-private so that other classes of this package can read the data back.
    final int numVertices;
    final int componentCount;
    final int componentSize;
    final byte[] byteValues;
    final short[] shortValues;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        this.numVertices = numVertices;
        this.componentCount = numComponents;
        this.componentSize = componentSize;
        this.byteValues = componentSize == 1 ? new byte[numVertices * numComponents] : null;
        // Any size but 1 uses shorts; M3G allows only 1 or 2.
        this.shortValues = componentSize == 1 ? null : new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        System.arraycopy(values, 0, byteValues, firstVertex * componentCount, numVertices * componentCount);
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(values, 0, shortValues, firstVertex * componentCount, numVertices * componentCount);
    }
}
