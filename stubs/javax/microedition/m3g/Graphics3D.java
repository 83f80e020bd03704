// Stand-in for the M3G (JSR 184) renderer: binds a target and renders nothing.
package javax.microedition.m3g;

public class Graphics3D {

    static Graphics3D instance;
    Object target;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /**
     * Rebinding passes here; M3G throws IllegalStateException.
     */
    public void bindTarget(Object target) {
        this.target = target;
    }

    public void render(World world) {
    }

    public void releaseTarget() {
        target = null;
    }
}
