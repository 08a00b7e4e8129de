// Stand-in for the renderer (not the real engine): a pinch gesture step on the stage.
package rs.lib.mp.pixi;

/** type: 1 start, 0 change, 2 end; scale is the step's ratio of the pointers' spread. */
public class ZoomEvent {
    private final int type;
    private final float scale;
    private final float centerX;
    private final float centerY;
    private final DisplayObject target;
    private boolean consumed;

    public ZoomEvent(int type, float scale, float centerX, float centerY, DisplayObject target) {
        this.type = type;
        this.scale = scale;
        this.centerX = centerX;
        this.centerY = centerY;
        this.target = target;
    }

    public int getType() { return type; }
    public float getScale() { return scale; }
    public float getCenterX() { return centerX; }
    public float getCenterY() { return centerY; }
    public DisplayObject getTarget() { return target; }
    public boolean getConsumed() { return consumed; }
    public void setConsumed(boolean value) { consumed = value; }
}
