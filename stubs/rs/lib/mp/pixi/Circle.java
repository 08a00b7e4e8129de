// Stand-in for the renderer (not the real engine): a disc of one colour centred on (0, 0).
package rs.lib.mp.pixi;

public class Circle extends DisplayObject {
    private int color = 0xffffff;
    private float radius;

    public int getColor() { return color; }
    public void setColor(int value) { color = value; }
    public float getRadius() { return radius; }
    public void setRadius(float value) { radius = value; }

    @Override
    protected float getLocalWidth() { return 2 * radius; }

    @Override
    protected float getLocalHeight() { return 2 * radius; }

    @Override
    public boolean hitTest(float localX, float localY) {
        if (getHitRect() != null) return super.hitTest(localX, localY);
        return localX * localX + localY * localY <= radius * radius;
    }
}
