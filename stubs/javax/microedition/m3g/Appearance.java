// Stand-in for the JSR 184 class javax.microedition.m3g.Appearance, for building and running without an M3G implementation.
package javax.microedition.m3g;

/**
 * M3G throws IllegalArgumentException for a layer outside [-63, 63]; this stub stores any value.
 */
public class Appearance extends Object3D {
    private int layer;
    private CompositingMode compositingMode;
    private Fog fog;
    private PolygonMode polygonMode;
    private Material material;
    private final Texture2D[] textures = new Texture2D[8];

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public void setFog(Fog fog) {
        this.fog = fog;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }
}
