// Stand-in for the renderer (not the real engine): a bone of a skeleton, with its local
// position and scale and its position in the skeleton's space.
package rs.lib.mp.spine;

import app.math.Vector2;

public class SpineBone {
    private final String name;
    private float x;
    private float y;
    private float scaleX = 1f;
    private float scaleY = 1f;

    public SpineBone(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public float getX() { return x; }
    public void setX(float v) { x = v; }
    public float getY() { return y; }
    public void setY(float v) { y = v; }
    public float getScaleX() { return scaleX; }
    public void setScaleX(float v) { scaleX = v; }
    public float getScaleY() { return scaleY; }
    public void setScaleY(float v) { scaleY = v; }
    public Vector2 getLocalPosition() {
        return new Vector2(x, y);
    }

    /** The x scale. */
    public float getScale() { return scaleX; }
    /** Bones of the stand-in's skeletons all hang from the root: world is local. */
    public float getWorldX() { return x; }
    public float getWorldY() { return y; }

    void setToSetupPose() {
        x = 0f;
        y = 0f;
        scaleX = 1f;
        scaleY = 1f;
    }
}
