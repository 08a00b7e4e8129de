// Stand-in for the renderer (not the real engine): a line through points, of one colour and
// width, or a textured strip when made with textured = true; nothing is drawn.
package rs.lib.mp.pixi;

import app.math.Vector2;

public class Path extends DisplayObject {
    private final boolean textured;
    private int color = 0xffffff;
    private float lineWidth = 1f;
    private int segmentCount = 1;
    private Vector2[] points = new Vector2[0];
    private Texture texture;

    public Path(boolean textured) {
        this.textured = textured;
    }

    public Path() {
        this(false);
    }

    public boolean isTextured() { return textured; }

    public int getColor() { return color; }
    public void setColor(int value) { color = value; }

    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float value) { lineWidth = value; }

    /** Segments the line is smoothed into between two points. */
    public int getSegmentCount() { return segmentCount; }
    public void setSegmentCount(int value) { segmentCount = value; }

    /** The points the line runs through; they may be moved in place. */
    public Vector2[] getPoints() { return points; }
    public void setPoints(Vector2[] value) { points = value; }

    public Texture getTexture() { return texture; }
    public void setTexture(Texture value) { texture = value; }

    /** The length of the line along its points. */
    public float getLength() {
        float length = 0f;
        for (int i = 1; i < points.length; i++) {
            float dx = points[i].getData()[0] - points[i - 1].getData()[0];
            float dy = points[i].getData()[1] - points[i - 1].getData()[1];
            length += (float) Math.sqrt(dx * dx + dy * dy);
        }
        return length;
    }
}
