// Stand-in for the M3G (JSR 184) renderer: positions and texture coordinates of a mesh. The
// scale and bias matter only to drawing, which the stand-in does not do.
package javax.microedition.m3g;

public class VertexBuffer {

    VertexArray positions;
    VertexArray[] texCoords = new VertexArray[1];

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
    }

    /**
     * scaleBias is left untouched here; M3G fills it.
     */
    public VertexArray getPositions(float[] scaleBias) {
        return positions;
    }

    public VertexArray getTexCoords(int index, float[] scaleBias) {
        return texCoords[index];
    }
}
