// Stand-in for the renderer (not the real engine): a rectangle filled with one colour, at (0, 0)
// to (width, height) of its own space; it may hold children.
package rs.lib.mp.pixi;

public class ColorRect extends Container {
    private int color = 0xffffff;
    private float rectWidth;
    private float rectHeight;

    public int getColor() { return color; }
    public void setColor(int value) { color = value; }

    public void setWidth(float value) { rectWidth = value; }
    public void setHeight(float value) { rectHeight = value; }

    public void setSize(float w, float h) {
        rectWidth = w;
        rectHeight = h;
    }

    @Override
    protected float getLocalWidth() { return rectWidth; }

    @Override
    protected float getLocalHeight() { return rectHeight; }
}
