// Stand-in for the renderer (not the real engine): a line of one colour and width.
package rs.lib.mp.pixi;

public class LineShape extends DisplayObject {
    private int color = 0xffffff;
    private float lineWidth = 1f;

    public int getColor() { return color; }
    public void setColor(int value) { color = value; }
    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float value) { lineWidth = value; }
}
