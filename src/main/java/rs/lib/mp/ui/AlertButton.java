package rs.lib.mp.ui;

import android.os.SystemClock;

import rs.core.event.EventListener;
import rs.core.event.EventSignal;
import rs.lib.mp.pixi.MotionEvent;
import time.Ticker;

/**
 * Inertial scrolling along x. begin() and update() follow the pointer and keep its speed;
 * finish() marks the pointer lifted (a pointer that rested over 100 ms before lifting has no
 * speed left); release() then keeps scrolling at that speed, slowing by 5% each 16 ms frame,
 * and dispatches each frame's step on {@link #signal} until the speed is under 0.01 px/ms or
 * stop() is called.
 */
public class AlertButton {
    /** One frame's scroll step, in pixels. */
    public static class ScrollEvent {
        private final float delta;

        public ScrollEvent(float delta) {
            this.delta = delta;
        }

        public float getDelta() { return delta; }
    }

    public final EventSignal<ScrollEvent> signal = new EventSignal<>();
    private final Ticker ticker = new Ticker();
    private final EventListener<Long> frameListener = this::onFrame;
    private float lastX;
    private long lastTime;
    private float velocity;

    public AlertButton() {
        ticker.onTick.add(frameListener);
    }

    /** Speed in pixels per ms. */
    public float getVelocity() {
        return velocity;
    }

    public void begin(MotionEvent e) {
        stop();
        lastX = e.getX();
        lastTime = SystemClock.uptimeMillis();
    }

    public void update(MotionEvent e) {
        long now = SystemClock.uptimeMillis();
        long dt = now - lastTime;
        if (dt <= 0) return;
        float v = (e.getX() - lastX) / dt;
        velocity = 0.6f * v + 0.4f * velocity;
        lastX = e.getX();
        lastTime = now;
    }

    public void finish() {
        if (SystemClock.uptimeMillis() - lastTime > 100) velocity = 0f;
    }

    public void release() {
        if (Math.abs(velocity) >= 0.01f) ticker.setRunning(true);
    }

    public void stop() {
        ticker.setRunning(false);
        velocity = 0f;
    }

    public void reset() {
        stop();
        lastX = 0f;
        lastTime = 0;
    }

    public void dispose() {
        stop();
        signal.removeAll();
    }

    private void onFrame(Long deltaMs) {
        float step = velocity * deltaMs;
        velocity *= (float) Math.pow(0.95, deltaMs / 16.0);
        signal.dispatch(new ScrollEvent(step));
        if (Math.abs(velocity) < 0.01f) stop();
    }

    /** Stops the scrolling in progress. */
    public void stopScroll() {
        stop();
    }
}
