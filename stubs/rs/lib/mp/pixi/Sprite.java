// Stand-in for the renderer (not the real engine): a display object showing a texture.
package rs.lib.mp.pixi;

/** Its size is the texture's size times its scale; setColor tints it (0xRRGGBB). */
public class Sprite extends Container {
    private Texture texture;
    private int color = 0xffffff;

    public Sprite(Texture texture) {
        this.texture = texture;
    }

    public Texture getTexture() { return texture; }
    public void setTexture(Texture value) { texture = value; }
    public int getColor() { return color; }
    public void setColor(int value) { color = value; }

    @Override
    protected float getLocalWidth() {
        return texture == null ? 0f : texture.getWidth();
    }

    @Override
    protected float getLocalHeight() {
        return texture == null ? 0f : texture.getHeight();
    }
}
