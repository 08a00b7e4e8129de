// Stand-in for the renderer (not the real engine): a straight line between two points that debug views draw.
package rs.lib.mp.pixi;

import app.math.Vector2;

public class DebugLine extends LineShape {
    private Vector2 from = new Vector2(0f);
    private Vector2 to = new Vector2(0f);

    public Vector2 getFrom() { return from; }
    public void setFrom(Vector2 value) { from = value; }
    public void setStart(Vector2 value) { from = value; }
    public Vector2 getTo() { return to; }
    public void setTo(Vector2 value) { to = value; }
    public void setEnd(Vector2 value) { to = value; }
    public void setThickness(float value) { setLineWidth(value); }
}
