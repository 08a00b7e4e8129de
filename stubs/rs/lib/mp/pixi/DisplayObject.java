// Stand-in for the renderer (not the real engine): a node of the display tree. It keeps its
// properties and its place in the tree; nothing is drawn.
package rs.lib.mp.pixi;

import app.math.Vector2;
import rs.core.event.EventSignal;

/**
 * A node of the display tree: position, scale, rotation and pivot relative to its parent, alpha,
 * visibility, colour transform, hit rectangle and name. It is on a stage while one of its ancestors
 * is a {@link Stage}; {@link #doStageAdded()} and {@link #doStageRemoved()} tell it so.
 */
public class DisplayObject {
    private String name;
    Container parent;
    Stage stage;
    private float x;
    private float y;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float rotation;
    private float pivotX;
    private float pivotY;
    private float alpha = 1f;
    private boolean visible = true;
    private boolean interactive;
    private float[] colorTransform;
    private Rectangle hitRect;
    private Rectangle clipRect;
    private boolean disposed;
    private boolean initialized;

    /** Pointer events that hit this object. */
    public final EventSignal<MotionEvent> onMotion = new EventSignal<>();

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public Container getParent() {
        return parent;
    }

    public Container requireParent() {
        if (parent == null) throw new IllegalStateException("parent is null, name=" + name);
        return parent;
    }

    public Stage getStage() {
        return stage;
    }

    public Stage requireStage() {
        if (stage == null) throw new IllegalStateException("stage is null, name=" + name);
        return stage;
    }

    public float getX() {
        return x;
    }

    public void setX(float value) {
        x = value;
    }

    public float getY() {
        return y;
    }

    public void setY(float value) {
        y = value;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float value) {
        scaleX = value;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float value) {
        scaleY = value;
    }

    /** The x scale; setScale sets both. */
    public float getScale() {
        return scaleX;
    }

    public void setScale(float value) {
        scaleX = value;
        scaleY = value;
    }

    /** Radians. */
    public float getRotation() {
        return rotation;
    }

    public void setRotation(float value) {
        rotation = value;
    }

    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float value) {
        pivotX = value;
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float value) {
        pivotY = value;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float value) {
        alpha = value;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean value) {
        visible = value;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public boolean getInteractive() {
        return interactive;
    }

    public void setInteractive(boolean value) {
        interactive = value;
    }

    /** Multipliers r, g, b, a then offsets r, g, b, a; null means none. */
    public float[] getColorTransform() {
        return colorTransform;
    }

    public void setColorTransform(float[] value) {
        colorTransform = value;
    }

    private float pseudoZ = Float.NaN;

    /** The depth the object stands at in a landscape; NaN where it has none. */
    public float getPseudoZ() {
        return pseudoZ;
    }

    public void setPseudoZ(float value) {
        pseudoZ = value;
    }

    /** The colour transform, made the identity first where there is none. */
    public float[] requestColorTransform() {
        if (colorTransform == null) colorTransform = new float[]{1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};
        return colorTransform;
    }

    /** Hands the colour transform to drawing, which the stand-in has none of. */
    public void applyColorTransform() {
    }

    public Rectangle getHitRect() {
        return hitRect;
    }

    public void setHitRect(Rectangle value) {
        hitRect = value;
    }

    public Rectangle getClipRect() {
        return clipRect;
    }

    public void setClipRect(Rectangle value) {
        clipRect = value;
    }

    /** Unscaled width; 0 for a bare object. */
    protected float getLocalWidth() {
        return 0f;
    }

    protected float getLocalHeight() {
        return 0f;
    }

    public float getWidth() {
        return getLocalWidth() * Math.abs(scaleX);
    }

    public float getHeight() {
        return getLocalHeight() * Math.abs(scaleY);
    }

    /** Whether the local point lies in the hit rectangle, or else in the object's own size. */
    public boolean hitTest(float localX, float localY) {
        Rectangle r = hitRect;
        if (r != null) return r.contains(localX, localY);
        return localX >= 0 && localY >= 0 && localX < getLocalWidth() && localY < getLocalHeight();
    }

    /** Maps p, a local point (x, y), into the stage's space, writing the result to out. */
    public float[] localToGlobal(float[] p, float[] out) {
        float px = p[0];
        float py = p[1];
        DisplayObject o = this;
        while (o != null) {
            float lx = (px - o.pivotX) * o.scaleX;
            float ly = (py - o.pivotY) * o.scaleY;
            float c = (float) Math.cos(o.rotation);
            float s = (float) Math.sin(o.rotation);
            px = lx * c - ly * s + o.x;
            py = lx * s + ly * c + o.y;
            o = o.parent;
        }
        out[0] = px;
        out[1] = py;
        return out;
    }

    public Vector2 localToGlobal(Vector2 p) {
        return localToGlobal(p, new Vector2());
    }

    public Vector2 localToGlobal(Vector2 p, Vector2 out) {
        localToGlobal(p.getValues(), out.getValues());
        return out;
    }

    public Vector2 globalToLocal(Vector2 p, Vector2 out) {
        globalToLocal(p.getValues(), out.getValues());
        return out;
    }

    /** The inverse of {@link #localToGlobal(float[], float[])}. */
    public float[] globalToLocal(float[] p, float[] out) {
        float px = p[0];
        float py = p[1];
        if (parent != null) {
            float[] q = parent.globalToLocal(p, new float[2]);
            px = q[0];
            py = q[1];
        }
        float dx = px - x;
        float dy = py - y;
        float c = (float) Math.cos(-rotation);
        float s = (float) Math.sin(-rotation);
        out[0] = (dx * c - dy * s) / scaleX + pivotX;
        out[1] = (dx * s + dy * c) / scaleY + pivotY;
        return out;
    }

    public Vector2 globalToLocal(Vector2 p) {
        return globalToLocal(p, new Vector2());
    }

    /** The object's own rectangle (its hit rectangle where it has one) in the stage's space. */
    public Rectangle getWorldClipRect() {
        Rectangle r = hitRect != null ? hitRect : new Rectangle(0f, 0f, getLocalWidth(), getLocalHeight());
        float[] a = localToGlobal(new float[]{r.getX(), r.getY()}, new float[2]);
        float[] b = localToGlobal(new float[]{r.getX() + r.getWidth(), r.getY() + r.getHeight()}, new float[2]);
        return new Rectangle(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1]));
    }

    /** Whether {@link #doInit()} has run. */
    public boolean isInitialized() {
        return initialized;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        if (disposed) return;
        if (parent != null) parent.removeChild(this);
        disposed = true;
        doDispose();
        onMotion.removeAll();
    }

    protected void doDispose() {
    }

    /** Called once, when the object first reaches a stage or {@link #initOnce()} is called. */
    protected void doInit() {
    }

    /** Runs {@link #doInit()} now unless it has run. */
    protected final void initOnce() {
        if (initialized) return;
        initialized = true;
        doInit();
    }

    /** Draws with the given transform; the stand-in never draws. */
    protected void doRender(float[] transform) {
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    void setStage(Stage value) {
        if (stage == value) return;
        leaveStage();
        stage = value;
        if (value != null) enterStage();
    }

    void leaveStage() {
        if (stage != null) {
            doStageRemoved();
            stage = null;
        }
    }

    void enterStage() {
        initOnce();
        doStageAdded();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }

    /** The hash of the name, as util.PathUtils.nameHash makes it; 0 without a name. */
    public int getNameHash() {
        return name == null ? 0 : name.hashCode();
    }
}
