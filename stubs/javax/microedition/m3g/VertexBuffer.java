// Stand-in for the JSR 184 class javax.microedition.m3g.VertexBuffer, for building and running without an M3G implementation.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private int defaultColor = 0xFFFFFFFF;
    private VertexArray positions;
    private float positionScale = 1;
    private final float[] positionBias = new float[3];
    private VertexArray normals;
    private VertexArray colors;
    private final VertexArray[] texCoords = new VertexArray[8];
    private final float[] texCoordScales = new float[8];
    private final float[][] texCoordBiases = new float[8][3];

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }

    /**
     * M3G throws IllegalArgumentException for a position or normal array that does not have
     * exactly 3 components; these setters take any array.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
        copyBias(bias, positionBias);
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }

    public void setColors(VertexArray colors) {
        this.colors = colors;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
        texCoordScales[index] = scale;
        copyBias(bias, texCoordBiases[index]);
    }

    // Returns the array; scaleBias receives the scale in [0] and the bias in [1] to [componentCount].
    public VertexArray getTexCoords(int index, float[] scaleBias) {
        VertexArray array = texCoords[index];
        if (array != null && scaleBias != null) {
            scaleBias[0] = texCoordScales[index];
            for (int i = 0; i < array.componentCount; i++) {
                scaleBias[i + 1] = texCoordBiases[index][i];
            }
        }
        return array;
    }

    private static void copyBias(float[] bias, float[] target) {
        for (int i = 0; i < target.length; i++) {
            target[i] = bias != null && i < bias.length ? bias[i] : 0;
        }
    }
}
