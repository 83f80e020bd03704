// Stand-in for the M3G (JSR 184) renderer: the scene root with its background and camera.
package javax.microedition.m3g;

public class World extends Group {

    Background background;
    Camera activeCamera;

    public void setBackground(Background background) {
        this.background = background;
    }

    public void setActiveCamera(Camera camera) {
        // Null passes here; M3G throws.
        activeCamera = camera;
    }
}
