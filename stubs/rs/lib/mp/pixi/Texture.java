// Stand-in for the renderer (not the real engine): a texture knows its name and its size.
package rs.lib.mp.pixi;

public class Texture {
    private final String name;
    private int width;
    private int height;

    public Texture(String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    public String getName() { return name; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }

    protected void setSize(int w, int h) {
        width = w;
        height = h;
    }

    @Override
    public String toString() {
        return "Texture(" + name + ", " + width + "x" + height + ")";
    }

    /** The part of the image the texture shows: all of it. */
    public Rectangle getRegion() {
        return new Rectangle(0, 0, width, height);
    }
}
