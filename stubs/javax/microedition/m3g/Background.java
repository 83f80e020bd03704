// Stand-in for the M3G (JSR 184) renderer: the background colour, image, crop and clear flags.
package javax.microedition.m3g;

public class Background {

    boolean colorClearEnabled = true;
    boolean depthClearEnabled = true;
    int color;
    Image2D image;
    int cropX;
    int cropY;
    int cropWidth;
    int cropHeight;

    public void setColorClearEnable(boolean enable) {
        colorClearEnabled = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClearEnabled = enable;
    }

    public void setColor(int argb) {
        color = argb;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }

    public Image2D getImage() {
        return image;
    }

    /**
     * No check here; M3G throws IllegalArgumentException for a negative width or height.
     */
    public void setCrop(int x, int y, int width, int height) {
        cropX = x;
        cropY = y;
        cropWidth = width;
        cropHeight = height;
    }
}
