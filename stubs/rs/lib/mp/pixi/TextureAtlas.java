// Stand-in for the renderer (not the real engine): named textures cut from one image.
package rs.lib.mp.pixi;

import java.util.LinkedHashMap;

public class TextureAtlas {
    private final LinkedHashMap<String, Texture> textures = new LinkedHashMap<>();

    public void add(Texture texture) {
        textures.put(texture.getName(), texture);
    }

    /** The texture of that name, or null. */
    public Texture getTexture(String name) {
        return textures.get(name);
    }

    /** The texture of that name, or null when the atlas has none. */
    public Texture findTexture(String name) {
        return textures.get(name);
    }

    public Texture requireTexture(String name) {
        Texture t = textures.get(name);
        if (t == null) throw new IllegalStateException("texture not found in atlas, name=" + name);
        return t;
    }

    /** A sprite of the named texture. */
    public Sprite createSprite(String name) {
        return new Sprite(requireTexture(name));
    }

    /** The icon of that name, or null. */
    public Texture getIcon(String name) {
        return getTexture(name);
    }

    /** A sprite of the named texture, or null when the atlas has none. */
    public Sprite getSprite(String name) {
        Texture t = textures.get(name);
        return t == null ? null : new Sprite(t);
    }
}
