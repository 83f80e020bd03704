// Stand-in for the M3G (JSR 184) renderer: a node holding vertices, strips and one appearance.
package javax.microedition.m3g;

public class Mesh extends Node {

    VertexBuffer vertices;
    IndexBuffer submesh;
    Appearance[] appearances = new Appearance[1];

    /**
     * Null vertices or submesh pass here; M3G throws.
     */
    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this.vertices = vertices;
        this.submesh = submesh;
        appearances[0] = appearance;
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }
}
