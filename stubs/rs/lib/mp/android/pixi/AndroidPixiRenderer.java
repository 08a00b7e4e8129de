// Stand-in for the renderer (not the real engine): the renderer behind an Android GL surface.
package rs.lib.mp.android.pixi;

import rs.lib.mp.pixi.Renderer;

/** Started once its surface has been created. */
public class AndroidPixiRenderer extends Renderer {
    private boolean started;

    public boolean isStarted() {
        return started;
    }

    @Override
    public void onSurfaceCreated(int w, int h) {
        started = true;
        super.onSurfaceCreated(w, h);
    }
}
