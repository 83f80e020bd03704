// Stand-in for the M3G (JSR 184) renderer: material colours by target.
package javax.microedition.m3g;

public class Material {

    int[] colors = new int[4];

    // The targets are the bits 1024, 2048, 4096 and 8192.
    public void setColor(int target, int argb) {
        // Other bits or zero are ignored; M3G throws.
        for (int i = 0; i < 4; i++) {
            if ((target & (1024 << i)) != 0) {
                colors[i] = argb;
            }
        }
    }
}
