// Stand-in for the renderer (not the real engine): the frame clock of the drawing engine.
package time;

import android.os.Handler;
import android.os.Looper;

import rs.core.event.EventSignal;

/**
 * Ticks about every {@link #FRAME_MS} ms on the looper of the thread that created it (the main
 * looper where that thread has none) while it is running and not paused. Each tick advances
 * {@link #getTime()} by {@link #getDelta()} and dispatches the delta, in ms, on {@link #onTick}.
 */
public class Ticker {
    public static final long FRAME_MS = 16;

    public final EventSignal<Long> onTick = new EventSignal<>();

    private final Handler handler;
    private boolean running;
    private boolean paused;
    private long time;
    private long delta;
    private long lastMs;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            long now = android.os.SystemClock.uptimeMillis();
            long d = now - lastMs;
            lastMs = now;
            handler.postDelayed(this, FRAME_MS);
            if (!paused) tick(d);
        }
    };

    public Ticker() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /** Advances the clock by deltaMs and tells the listeners. */
    public void tick(long deltaMs) {
        delta = deltaMs;
        time += deltaMs;
        onTick.dispatch(deltaMs);
    }

    public void setRunning(boolean value) {
        if (running == value) return;
        running = value;
        if (value) {
            lastMs = android.os.SystemClock.uptimeMillis();
            handler.postDelayed(frame, FRAME_MS);
        } else {
            handler.removeCallbacks(frame);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void setPaused(boolean value) {
        paused = value;
    }

    public boolean isPaused() {
        return paused;
    }

    /** ms ticked since the ticker was made. */
    public long getTime() {
        return time;
    }

    public long currentTime() {
        return time;
    }

    /** ms of the last tick. */
    public long getDelta() {
        return delta;
    }
}
