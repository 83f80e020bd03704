// Stand-in for the M3G (JSR 184) renderer: winding and perspective correction settings.
package javax.microedition.m3g;

public class PolygonMode {

    /**
     * Defaults to 0 here; M3G starts at WINDING_CCW.
     */
    int winding;
    boolean perspectiveCorrection;

    public void setWinding(int mode) {
        winding = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }
}
