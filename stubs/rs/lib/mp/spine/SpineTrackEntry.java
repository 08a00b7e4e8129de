// Stand-in for the renderer (not the real engine): one animation playing, or queued, on a track
// of a skeleton's animation state.
package rs.lib.mp.spine;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;
import kotlin.ranges.ClosedFloatingPointRange;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/**
 * Its listener hears (state, type, entry, eventName) with the types START, INTERRUPT, END,
 * COMPLETE, DISPOSE and EVENT below; the name is set for EVENT only, "" otherwise. COMPLETE comes
 * each time the track time passes the animation's duration (once for a non-looping animation,
 * which then stays on the track at its last frame), and also runs the runOnComplete callbacks.
 */
public class SpineTrackEntry {
    public static final int START = 0;
    public static final int INTERRUPT = 1;
    public static final int END = 2;
    public static final int COMPLETE = 3;
    public static final int DISPOSE = 4;
    public static final int EVENT = 5;

    private final SpineAnimationState state;
    private final int trackIndex;
    private final String animationName;
    private final float duration;
    private boolean loop;
    private float trackTime;
    private float timeScale = 1f;
    private float alpha = 1f;
    float delay;
    boolean started;
    SpineTrackEntry next;
    private Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> listener;
    private final ArrayList<Function0<Unit>> completeCallbacks = new ArrayList<>();

    SpineTrackEntry(SpineAnimationState state, int trackIndex, String animationName, boolean loop, float duration) {
        this.state = state;
        this.trackIndex = trackIndex;
        this.animationName = animationName;
        this.loop = loop;
        this.duration = duration;
    }

    /** The track time span of frames first..last of an animation. */
    public static ClosedFloatingPointRange<Float> range(IntRange frames) {
        return RangesKt.rangeTo(frames.getFirst() / SpineAnimationData.FPS, frames.getLast() / SpineAnimationData.FPS);
    }

    /** An entry for an animation the skeleton does not have. */
    public boolean isNull() { return animationName == null; }

    public int getTrackIndex() { return trackIndex; }
    public String getAnimationName() { return animationName; }
    public boolean getLoop() { return loop; }
    public void setLoop(boolean value) { loop = value; }
    public float getTrackTime() { return trackTime; }
    public void setTrackTime(float value) { trackTime = value; }
    public float getTimeScale() { return timeScale; }
    public void setTimeScale(float value) { timeScale = value; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float value) { alpha = value; }
    public float getDelay() { return delay; }
    public float getTrackDuration() { return duration; }

    public float getTrackRemainingTime() {
        if (loop) return duration - trackTime % duration;
        return Math.max(0f, duration - trackTime);
    }

    /** Whether the track time has reached the animation's duration at least once. */
    public boolean isComplete() { return trackTime >= duration; }

    public Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> getListener() { return listener; }

    public void setListener(Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> value) {
        listener = value;
    }

    public void runOnComplete(Function0<Unit> callback) {
        completeCallbacks.add(callback);
    }

    void fire(int type, String eventName) {
        if (listener != null) listener.invoke(state, type, this, eventName);
        if (type == COMPLETE) {
            for (Function0<Unit> c : new ArrayList<>(completeCallbacks)) c.invoke();
        }
    }

    /** Advances by dt seconds, firing the events and completions that the step passes. */
    void advance(float dt) {
        float from = trackTime;
        float to = from + dt * timeScale;
        trackTime = to;
        if (duration <= 0f || to <= from) return;
        ArrayList<SpineAnimationData.Event> events = state.getData().getEvents(animationName);
        int lastCycle = loop ? (int) Math.floor(to / duration) : 0;
        for (int cycle = (int) Math.floor(from / duration); cycle <= lastCycle; cycle++) {
            float base = cycle * duration;
            for (SpineAnimationData.Event e : events) {
                float t = base + e.time;
                // frame 0 of the first cycle counts as passed once the entry moves at all
                if (t > from && t <= to || t == 0f && from == 0f) fire(EVENT, e.name);
            }
        }
        if (loop) {
            for (int cycle = (int) Math.floor(from / duration) + 1; cycle <= lastCycle; cycle++) fire(COMPLETE, "");
        } else if (from < duration && to >= duration) {
            fire(COMPLETE, "");
        }
    }

    @Override
    public String toString() {
        return "SpineTrackEntry(" + trackIndex + ", " + animationName + ", time=" + trackTime + "/" + duration + ")";
    }

    /** The animation's span on its own time line: from 0 to its duration. */
    public float getAnimationStart() { return 0f; }
    public float getAnimationEnd() { return duration; }
    /** The blend into this entry; the stand-in draws no blend. */
    public void setMixDuration(float value) { }
    public void removeListener() { listener = null; }
}
