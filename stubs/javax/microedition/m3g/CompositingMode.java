// Stand-in for the M3G (JSR 184) renderer: blending and depth settings.
package javax.microedition.m3g;

public class CompositingMode {

    /**
     * Defaults to 0 here; M3G starts at REPLACE.
     */
    int blending;
    float alphaThreshold;
    boolean depthWriteEnabled = true;

    public void setBlending(int mode) {
        blending = mode;
    }

    public void setAlphaThreshold(float threshold) {
        alphaThreshold = threshold;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWriteEnabled = enable;
    }
}
