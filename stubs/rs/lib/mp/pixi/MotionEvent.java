// Stand-in for the renderer (not the real engine): a pointer event on the stage.
package rs.lib.mp.pixi;

/**
 * A pointer event as the surface reports it: Android action codes (0 down, 1 up, 2 move,
 * 3 cancel, 5 pointer down, 6 pointer up, 9 hover enter, 10 hover exit), the pointers' ids and
 * positions in stage pixels, and the index of the pointer the action is about.
 */
public class MotionEvent {
    private final int action;
    private final int actionIndex;
    private final int[] ids;
    private final float[] xs;
    private final float[] ys;
    private final boolean mouse;
    private DisplayObject target;
    private boolean consumed;

    public MotionEvent(int action, int actionIndex, int[] ids, float[] xs, float[] ys, boolean mouse) {
        this.action = action;
        this.actionIndex = actionIndex;
        this.ids = ids;
        this.xs = xs;
        this.ys = ys;
        this.mouse = mouse;
    }

    /** A single-pointer event. */
    public MotionEvent(int action, float x, float y) {
        this(action, 0, new int[]{0}, new float[]{x}, new float[]{y}, false);
    }

    public int getAction() { return action; }
    public int getType() { return action; }
    public int actionIndex() { return actionIndex; }
    public int getPointerCount() { return ids.length; }
    public int getPointerId(int index) { return ids[index]; }
    public float getX(int index) { return xs[index]; }
    public float getY(int index) { return ys[index]; }
    public float getX() { return xs[actionIndex]; }
    public float getY() { return ys[actionIndex]; }
    public boolean isMouse() { return mouse; }
    public boolean isPrimary() { return ids[actionIndex] == 0; }
    public boolean isDown() { return action == 0 || action == 5; }
    public boolean isUp() { return action == 1 || action == 6; }
    /** The pointer was released: the end of a tap. */
    public boolean isTap() { return isUp(); }
    public boolean isMove() { return action == 2; }
    public boolean isCanceled() { return action == 3; }
    /** The pointer came over its target: a hover enter, or a press (a touch screen has no hover). */
    public boolean isRollOver() { return action == 9 || isDown(); }
    /** The pointer left its target: a hover exit, or a release. */
    public boolean isRollOut() { return action == 10 || isUp(); }
    /** A move of a pressed pointer: whether it is still over its target is checked again. */
    public boolean isHit() { return isMove(); }

    private int source;

    /** Where the event came from: 0 a pointer, other values the senders' own (a key or a remote). */
    public int getSource() { return source; }
    public void setSource(int value) { source = value; }

    public int indexOfPointer(int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) return i;
        }
        return -1;
    }

    /** The object the stage found under the pointer, if any. */
    public DisplayObject getTarget() { return target; }
    public void setTarget(DisplayObject value) { target = value; }
    public boolean getConsumed() { return consumed; }
    public void setConsumed(boolean value) { consumed = value; }

    @Override
    public String toString() {
        return "MotionEvent(action=" + action + ", pointers=" + ids.length + ", x=" + getX() + ", y=" + getY() + ")";
    }
}
