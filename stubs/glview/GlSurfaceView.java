// Stand-in for the renderer (not the real engine): the Android view that shows a renderer's
// surface. It draws nothing; it gives the renderer its size and hands on touches.
package glview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import rs.core.event.EventSignal;
import rs.lib.mp.android.pixi.AndroidPixiRenderer;

/**
 * The renderer's surface is created when the view is first laid out, resized with it, and dropped
 * on {@link #onPause()} or {@link #dispose()}; {@link #onResume()} makes it again. Touches reach
 * {@link #onTouch} as {@link rs.lib.mp.pixi.MotionEvent}s, for the view that shows the stage.
 */
public class GlSurfaceView extends View {
    public final EventSignal<rs.lib.mp.pixi.MotionEvent> onTouch = new EventSignal<>();
    private final AndroidPixiRenderer renderer = new AndroidPixiRenderer();
    private boolean paused;

    public GlSurfaceView(Context context) {
        super(context);
    }

    public AndroidPixiRenderer getRenderer() {
        return renderer;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (paused || w == 0 || h == 0) return;
        if (renderer.isGlReady()) renderer.onSurfaceChanged(w, h);
        else renderer.onSurfaceCreated(w, h);
    }

    public void onPause() {
        paused = true;
        if (renderer.isGlReady()) renderer.onSurfaceDropped();
    }

    public void onResume() {
        paused = false;
        if (!renderer.isGlReady() && getWidth() > 0 && getHeight() > 0) renderer.onSurfaceCreated(getWidth(), getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int n = e.getPointerCount();
        int[] ids = new int[n];
        float[] xs = new float[n];
        float[] ys = new float[n];
        for (int i = 0; i < n; i++) {
            ids[i] = e.getPointerId(i);
            xs[i] = e.getX(i);
            ys[i] = e.getY(i);
        }
        boolean mouse = e.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE;
        rs.lib.mp.pixi.MotionEvent event = new rs.lib.mp.pixi.MotionEvent(e.getActionMasked(), e.getActionIndex(), ids, xs, ys, mouse);
        onTouch.dispatch(event);
        return true;
    }

    public void dispose() {
        onPause();
        onTouch.removeAll();
        renderer.dispose();
    }
}
