package timer;

import android.os.Handler;
import android.os.Looper;

import rs.core.event.EventSignal;

/**
 * Ticks every {@code delay} ms on the looper of the thread that created it (the main looper where
 * that thread has none). {@link #onTick} gets the timer at each tick; after {@code repeatCount}
 * ticks (0: no limit) the timer stops and {@link #finishSignal} is dispatched.
 */
public class RsTimer {
    public final EventSignal<RsTimer> onTick = new EventSignal<>();
    /** Same signal as {@link #onTick}. */
    public final EventSignal<RsTimer> tickEvent = onTick;
    /** Same signal as {@link #onTick}. */
    public final EventSignal<RsTimer> event = onTick;
    public final EventSignal<RsTimer> finishSignal = new EventSignal<>();

    private final Handler handler;
    private long delay;
    private int repeatCount;
    private int currentCount;
    private boolean running;
    private String name;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            currentCount++;
            boolean last = repeatCount > 0 && currentCount >= repeatCount;
            if (last) {
                running = false;
            } else {
                handler.postDelayed(this, delay);
            }
            onTick.dispatch(RsTimer.this);
            if (last) finishSignal.dispatch(RsTimer.this);
        }
    };

    public RsTimer(long delay) {
        this(delay, 0);
    }

    public RsTimer(long delay, int repeatCount) {
        this.delay = delay;
        this.repeatCount = repeatCount;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void start() {
        if (running) return;
        running = true;
        handler.postDelayed(tick, delay);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    /** Counts from zero again; a running timer waits a whole delay before its next tick. */
    public void reset() {
        currentCount = 0;
        handler.removeCallbacks(tick);
        if (running) handler.postDelayed(tick, delay);
    }

    private float speed = 1f;

    /** How fast the time of a tick counts, 1: as it passes. */
    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float value) {
        speed = value;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return running;
    }

    public void setRunning(boolean value) {
        if (value) start();
        else stop();
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setInterval(long delay) {
        setDelay(delay);
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
