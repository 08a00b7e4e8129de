// Stand-in for the renderer (not the real engine): a texture that can be drawn into. It keeps
// its name, size and state; there is no GPU memory behind it.
package rs.lib.mp.pixi;

public class RenderTarget {
    private final MpTextureManager manager;
    private final int resolution;
    private final Texture texture;
    private String name;
    private TextureLoadTask.Builder loader;
    private boolean uploaded;
    private boolean disposed;
    private image.Photo photo;

    public RenderTarget(MpTextureManager manager, int resolution) {
        this(null, manager, 0, 0, resolution, 0, 0);
    }

    /** format and filter are GL settings the stand-in keeps no use for. */
    public RenderTarget(String name, MpTextureManager manager, int w, int h, int resolution, int format, int filter) {
        this.name = name;
        this.manager = manager;
        this.resolution = resolution;
        this.texture = new Texture(name, w, h);
        manager.register(this);
    }

    public String getName() { return name; }
    public void setName(String value) { name = value; }
    public MpTextureManager getManager() { return manager; }
    /** What loads the target's pixels, again after the GL context is lost. */
    public TextureLoadTask.Builder getLoader() { return loader; }
    public void setLoader(TextureLoadTask.Builder value) { loader = value; }
    public int getResolution() { return resolution; }
    public Texture getTexture() { return texture; }
    public int getWidth() { return texture.getWidth(); }
    public int getHeight() { return texture.getHeight(); }
    public boolean isUploaded() { return uploaded; }
    public boolean isDisposed() { return disposed; }
    /** The pixels loaded into the target, where its loader keeps them; null otherwise. */
    public image.Photo getPhoto() { return photo; }
    public void setPhoto(image.Photo value) { photo = value; }

    public void resize(int w, int h) {
        texture.setSize(w, h);
    }

    /** Hands the pixels to the GPU; here it only marks the target as uploaded. */
    public void upload() {
        if (disposed) throw new IllegalStateException("render target is disposed, name=" + name);
        uploaded = true;
    }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        uploaded = false;
        photo = null;
        manager.unregister(this);
    }

    private int maskWidth;
    private int sampleSize = 1;

    /** The width of the photo's soft sky mask, and how many photo pixels one of its pixels covers. */
    public void setMaskWidth(int value) { maskWidth = value; }
    public void setSampleSize(int value) { sampleSize = value; }
}
