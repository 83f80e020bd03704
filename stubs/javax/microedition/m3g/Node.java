// Stand-in for the M3G (JSR 184) renderer: a scene graph node that knows its parent.
package javax.microedition.m3g;

public class Node extends Transformable {

    Node parent;
    boolean renderingEnabled = true;
    boolean pickingEnabled = true;
    float alphaFactor = 1.0F;

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    public void setPickingEnable(boolean enable) {
        pickingEnabled = enable;
    }

    /**
     * Unchecked here; M3G needs 0 to 1.
     */
    public void setAlphaFactor(float alphaFactor) {
        this.alphaFactor = alphaFactor;
    }
}
