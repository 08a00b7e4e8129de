// Stand-in for the renderer (not the real engine): counts the textures a renderer holds.
package rs.lib.mp.pixi;

import java.util.ArrayList;

import rs.core.thread.ThreadController;

public class MpTextureManager {
    private final Renderer renderer;
    private final ArrayList<RenderTarget> targets = new ArrayList<>();

    public MpTextureManager(Renderer renderer) {
        this.renderer = renderer;
    }

    public Renderer getRenderer() { return renderer; }

    /** The thread that textures are uploaded on. */
    public ThreadController getThread() { return renderer.getThreadController(); }

    void register(RenderTarget t) { targets.add(t); }

    void unregister(RenderTarget t) { targets.remove(t); }

    /** 4 bytes a pixel of every texture it holds. */
    public long getMemoryBytes() {
        long sum = 0;
        for (RenderTarget t : targets) sum += 4L * t.getWidth() * t.getHeight();
        return sum;
    }

    public void dispose() {
        for (RenderTarget t : new ArrayList<>(targets)) t.dispose();
    }
}
