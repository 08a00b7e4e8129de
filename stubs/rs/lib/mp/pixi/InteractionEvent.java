// Stand-in for the renderer (not the real engine): a tap on a display object.
package rs.lib.mp.pixi;

public class InteractionEvent {
    private final DisplayObject target;
    private final MotionEvent motion;
    private boolean consumed;

    public InteractionEvent(DisplayObject target, MotionEvent motion) {
        this.target = target;
        this.motion = motion;
    }

    public DisplayObject getTarget() { return target; }
    /** The pointer event that made the tap. */
    public MotionEvent getMotion() { return motion; }
    public boolean getConsumed() { return consumed; }
    public void setConsumed(boolean value) { consumed = value; }
}
