// Stand-in for the M3G (JSR 184) renderer: triangle strips given by explicit indices.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

    int[] indices;
    int[] stripLengths;

    /**
     * Arrays kept and unchecked; M3G copies and validates them.
     */
    public TriangleStripArray(int[] indices, int[] stripLengths) {
        this.indices = indices;
        this.stripLengths = stripLengths;
    }
}
