// Stand-in for the M3G (JSR 184) renderer: an array of vertex attributes that keeps its values.
package javax.microedition.m3g;

public class VertexArray {

    int vertexCount;
    int componentCount;
    int componentSize;
    short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        vertexCount = numVertices;
        componentCount = numComponents;
        this.componentSize = componentSize;
        values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        // M3G needs componentSize 2 here; the stub never checks.
        System.arraycopy(values, 0, this.values, firstVertex * componentCount, numVertices * componentCount);
    }
}
