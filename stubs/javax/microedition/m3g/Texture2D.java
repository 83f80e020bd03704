// Stand-in for the M3G (JSR 184) renderer: a texture and its sampling settings.
package javax.microedition.m3g;

public class Texture2D {

    Image2D image;
    int wrappingS;
    int wrappingT;
    int blending;
    int levelFilter;
    int imageFilter;

    /**
     * Any image passes; M3G rejects null and non-power-of-two sizes.
     */
    public Texture2D(Image2D image) {
        this.image = image;
    }

    public void setWrapping(int wrapS, int wrapT) {
        wrappingS = wrapS;
        wrappingT = wrapT;
    }

    public void setBlending(int func) {
        blending = func;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }
}
