// Stand-in for the renderer (not the real engine): a width and a height.
package rs.lib.mp.pixi;

public class Size {
    private float width;
    private float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() { return width; }
    public void setWidth(float v) { width = v; }
    public float getHeight() { return height; }
    public void setHeight(float v) { height = v; }
}
