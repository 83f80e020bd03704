// Stand-in for the M3G (JSR 184) renderer: a camera that keeps its projection settings.
package javax.microedition.m3g;

public class Camera extends Node {

    boolean perspective;
    float fovy;
    float aspectRatio;
    float near;
    float far;

    /**
     * Unlike M3G, this stub throws no IllegalArgumentException for a bad field of view, aspect
     * ratio or clip distance.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        setProjection(true, fovy, aspectRatio, near, far);
    }

    public void setParallel(float fovy, float aspectRatio, float near, float far) {
        setProjection(false, fovy, aspectRatio, near, far);
    }

    void setProjection(boolean perspective, float fovy, float aspectRatio, float near, float far) {
        this.perspective = perspective;
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
