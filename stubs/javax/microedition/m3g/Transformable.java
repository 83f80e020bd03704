// Stand-in for the M3G (JSR 184) renderer: translation and orientation, combined as
// translation times orientation.
package javax.microedition.m3g;

public class Transformable {

    float translationX;
    float translationY;
    float translationZ;
    Transform orientation = new Transform();

    public void setTranslation(float tx, float ty, float tz) {
        translationX = tx;
        translationY = ty;
        translationZ = tz;
    }

    /**
     * A zero axis with a nonzero angle yields NaN here; M3G throws IllegalArgumentException.
     */
    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation.setRotation(angle, ax, ay, az);
    }

    // R' = R_new * R
    public void preRotate(float angle, float ax, float ay, float az) {
        Transform rotation = new Transform();
        rotation.setRotation(angle, ax, ay, az);
        rotation.postMultiply(orientation);
        orientation = rotation;
    }

    // R' = R * R_new
    public void postRotate(float angle, float ax, float ay, float az) {
        Transform rotation = new Transform();
        rotation.setRotation(angle, ax, ay, az);
        orientation.postMultiply(rotation);
    }

    /**
     * There is no scale or general matrix here, unlike M3G.
     */
    public void getCompositeTransform(Transform transform) {
        transform.set(orientation);
        transform.m[3] = translationX;
        transform.m[7] = translationY;
        transform.m[11] = translationZ;
    }
}
