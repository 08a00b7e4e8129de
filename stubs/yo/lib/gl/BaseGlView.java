// Stand-in for the renderer (not the real engine): the base of the app's GL views. It shows a
// renderer on a GL surface view; nothing is drawn.
package yo.lib.gl;

import android.app.Activity;

import glview.GlSurfaceView;
import rs.lib.mp.pixi.Renderer;
import rs.lib.mp.pixi.Stage;

/** doGlSurfaceCreated runs once the surface first exists; dispose() calls doDispose(). */
public abstract class BaseGlView {
    private final GlSurfaceView glSurfaceView;
    private boolean disposed;

    public BaseGlView(Activity activity) {
        glSurfaceView = new GlSurfaceView(activity);
        glSurfaceView.getRenderer().onReady(() -> {
            if (!disposed) doGlSurfaceCreated();
            return kotlin.Unit.INSTANCE;
        });
    }

    public GlSurfaceView getGlSurfaceView() { return glSurfaceView; }
    public Renderer getRenderer() { return glSurfaceView.getRenderer(); }
    public Stage getStage() { return glSurfaceView.getRenderer().getStage(); }
    public boolean isDisposed() { return disposed; }

    protected abstract void doGlSurfaceCreated();

    protected void doDispose() {
    }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        doDispose();
        glSurfaceView.dispose();
    }
}
