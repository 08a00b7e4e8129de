// Stand-in for the renderer (not the real engine): a filled convex polygon of one colour, or
// textured by its uvs; nothing is drawn.
package rs.lib.mp.pixi;

import app.math.Vector2;

public class Convex extends DisplayObject {
    private int color = 0xffffff;
    private Vector2[] points = new Vector2[0];
    private Vector2[] uvs = new Vector2[0];
    private Texture texture;

    public int getColor() { return color; }
    public void setColor(int value) { color = value; }

    /** The corners, in the polygon's own coordinates. */
    public Vector2[] getPoints() { return points; }
    public void setPoints(Vector2[] value) { points = value; }

    public Vector2[] getUvs() { return uvs; }
    public void setUvs(Vector2[] value) { uvs = value; }

    public Texture getTexture() { return texture; }
    public void setTexture(Texture value) { texture = value; }
}
