/*
 * Detects taps on one display object at a time by following its motion events. A press arms the
 * listener, and a release while still armed calls the callback. Moving past the slop or a cancel
 * disarms it.
 */
package ca;

import android.content.res.Resources;

import rs.core.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.InteractionEvent;
import rs.lib.mp.pixi.MotionEvent;

/**
 * Tells taps on a display object: a press on it released on it without moving further than a
 * small slop (8 units, scaled) in between.
 */
public class TapListener {
    public interface Callback {
        void onTap(InteractionEvent e);
    }

    private final EventListener<MotionEvent> motionListener = this::onMotion;
    private DisplayObject target;
    private Callback callback;
    private boolean down;
    private float downX;
    private float downY;

    /**
     * Detaches from any earlier target first, so the motion listener is registered on only one
     * object.
     */
    public void add(DisplayObject target, Callback callback) {
        remove();
        this.target = target;
        this.callback = callback;
        target.onMotion.add(motionListener);
    }

    public void remove() {
        if (target != null) target.onMotion.remove(motionListener);
        target = null;
        down = false;
    }

    private void onMotion(MotionEvent e) {
        // The slop scales with screen density. At density 2 it is 16, so a press at (0,0) moved to
        // (12,12) is about 17 away and gives no tap.
        float slop = 8 * Resources.getSystem().getDisplayMetrics().density;
        if (e.isDown()) {
            down = true;
            downX = e.getX();
            downY = e.getY();
        } else if (e.isMove() && down && Math.hypot(e.getX() - downX, e.getY() - downY) > slop) {
            down = false;
        } else if (e.isUp() && down) {
            down = false;
            // The callback is reached only after a press that stayed within the slop until
            // release.
            callback.onTap(new InteractionEvent(target, e));
        } else if (e.isCanceled()) {
            down = false;
        }
    }
}
