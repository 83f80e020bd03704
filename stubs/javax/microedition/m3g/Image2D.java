// Stand-in for the M3G (JSR 184) renderer: an image taken from an lcdui Image.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D {

    int format;
    Image image;

    public Image2D(int format, Object image) {
        this.format = format;
        // Holds the Image; M3G copies its pixels.
        this.image = (Image) image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
