// Stand-in for the renderer (not the real engine): an axis-aligned rectangle.
package rs.lib.mp.pixi;

public class Rectangle {
    private float x;
    private float y;
    private float width;
    private float height;

    public Rectangle() {
    }

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() { return x; }
    public void setX(float v) { x = v; }
    public float getY() { return y; }
    public void setY(float v) { y = v; }
    public float getWidth() { return width; }
    public void setWidth(float v) { width = v; }
    public float getHeight() { return height; }
    public void setHeight(float v) { height = v; }
    public float getLeft() { return x; }
    public float getTop() { return y; }
    public void setLeft(float v) { x = v; }
    public void setTop(float v) { y = v; }
    public float getRight() { return x + width; }
    public float getBottom() { return y + height; }

    public void set(Rectangle r) {
        x = r.x;
        y = r.y;
        width = r.width;
        height = r.height;
    }

    public boolean contains(float px, float py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    @Override
    public String toString() {
        return "Rectangle(" + x + ", " + y + ", " + width + ", " + height + ")";
    }
}
