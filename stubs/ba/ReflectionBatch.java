// Stand-in for the renderer (not the real engine): a batch that draws into render targets. It
// keeps its size, its target and whether it is open; nothing is drawn.
package ba;

import rs.lib.mp.pixi.RenderTarget;
import rs.lib.mp.pixi.Renderer;

public class ReflectionBatch {
    private final Renderer renderer;
    private int width;
    private int height;
    private boolean open;
    private RenderTarget target;
    private boolean disposed;

    public ReflectionBatch(Renderer renderer, int width, int height) {
        this.renderer = renderer;
        this.width = width;
        this.height = height;
        open = true;
    }

    public void begin() {
        if (open) throw new IllegalStateException("batch is already open");
        open = true;
    }

    public void end() {
        if (!open) throw new IllegalStateException("batch is not open");
        open = false;
    }

    public void resize(int w, int h) {
        width = w;
        height = h;
    }

    /** Sets the target at the slot; clear: whether it starts empty. */
    public void setRenderTarget(int slot, RenderTarget target, boolean clear) {
        this.target = target;
    }

    /** Labels the batch's GL calls for a debugger. */
    public void debug(String label) {
    }

    public void dispose() {
        disposed = true;
    }

    public boolean isDisposed() { return disposed; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
