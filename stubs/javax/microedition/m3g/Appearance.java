// Stand-in for the M3G (JSR 184) renderer: the rendering attributes of a mesh.
package javax.microedition.m3g;

public class Appearance {

    CompositingMode compositingMode;
    PolygonMode polygonMode;
    Material material;
    /**
     * Holds unit 0 only; M3G devices may offer more texture units.
     */
    Texture2D[] textures = new Texture2D[1];

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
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
