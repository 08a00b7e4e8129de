// Stand-in for the renderer (not the real engine): a pan gesture step on the stage.
package rs.lib.mp.pixi;

/** type: 1 start, 0 move, 2 end; dx and dy are the step of the pointers' centre in pixels. */
public class PanEvent {
    private final int type;
    private final float dx;
    private final float dy;
    private final MotionEvent gesture;
    private final DisplayObject target;
    private boolean consumed;

    public PanEvent(int type, float dx, float dy, MotionEvent gesture, DisplayObject target) {
        this.type = type;
        this.dx = dx;
        this.dy = dy;
        this.gesture = gesture;
        this.target = target;
    }

    public int getType() { return type; }
    public float getDx() { return dx; }
    public float getDy() { return dy; }
    /** The pointer event the step came from. */
    public MotionEvent getGesture() { return gesture; }
    public DisplayObject getTarget() { return target; }
    public boolean getConsumed() { return consumed; }
    public void setConsumed(boolean value) { consumed = value; }
}
