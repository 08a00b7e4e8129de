// Stand-in for the renderer (not the real engine): the tracks of animations a skeleton plays.
package rs.lib.mp.spine;

import java.util.ArrayList;

/**
 * Each track plays one entry and may hold a queue of entries after it. An entry set or queued
 * hears START at the first update that it is current; an entry that is replaced or cleared hears
 * INTERRUPT, END and DISPOSE at the next update, as a running animation reports them, not inside the
 * call that replaced it. A queued entry follows once the one before it has played for its delay, which
 * for a delay of 0 or less is the one before it's duration plus that delay.
 */
public class SpineAnimationState {
    private final SpineAnimationData data;
    private final ArrayList<SpineTrackEntry> tracks = new ArrayList<>();
    /** Entries and the types they hear at the next update. */
    private final ArrayList<Object[]> pending = new ArrayList<>();
    private float timeScale = 1f;

    public SpineAnimationState(SpineAnimationData data) {
        this.data = data;
    }

    public SpineAnimationData getData() { return data; }
    public float getTimeScale() { return timeScale; }
    public void setTimeScale(float value) { timeScale = value; }

    /** The state of a skeleton that did not load. */
    public boolean isNull() { return data == null; }

    public ArrayList<SpineTrackEntry> getTracks() { return tracks; }

    public SpineTrackEntry getCurrent(int trackIndex) {
        return trackIndex < tracks.size() ? tracks.get(trackIndex) : null;
    }

    /** Every name is an animation of a loaded stand-in skeleton. */
    public boolean hasAnimation(String name) {
        return data != null && name != null && !name.isEmpty();
    }

    public SpineTrackEntry setAnimation(int trackIndex, String name, boolean loop) {
        if (!hasAnimation(name)) return new SpineTrackEntry(this, trackIndex, null, loop, 0f);
        SpineTrackEntry entry = new SpineTrackEntry(this, trackIndex, name, loop, data.getDuration(name));
        SpineTrackEntry old = getCurrent(trackIndex);
        setCurrent(trackIndex, entry);
        if (old != null) {
            later(old, SpineTrackEntry.INTERRUPT);
            later(old, SpineTrackEntry.END);
            later(old, SpineTrackEntry.DISPOSE);
            for (SpineTrackEntry q = old.next; q != null; q = q.next) later(q, SpineTrackEntry.DISPOSE);
        }
        return entry;
    }

    public SpineTrackEntry addAnimation(int trackIndex, String name, boolean loop, float delay) {
        SpineTrackEntry last = getCurrent(trackIndex);
        if (last == null) {
            SpineTrackEntry entry = setAnimation(trackIndex, name, loop);
            entry.delay = delay;
            return entry;
        }
        while (last.next != null) last = last.next;
        if (!hasAnimation(name)) return new SpineTrackEntry(this, trackIndex, null, loop, 0f);
        SpineTrackEntry entry = new SpineTrackEntry(this, trackIndex, name, loop, data.getDuration(name));
        entry.delay = delay <= 0f ? last.getTrackDuration() + delay : delay;
        last.next = entry;
        return entry;
    }

    public void clearTrack(int trackIndex) {
        SpineTrackEntry old = getCurrent(trackIndex);
        if (old == null) return;
        tracks.set(trackIndex, null);
        later(old, SpineTrackEntry.END);
        later(old, SpineTrackEntry.DISPOSE);
    }

    public void clearTracks() {
        for (int i = 0; i < tracks.size(); i++) clearTrack(i);
    }

    /** Ends what every track plays; mixDuration is a blend the stand-in does not draw. */
    public void setEmptyAnimations(float mixDuration) {
        clearTracks();
    }

    /** Moves every track on by dt seconds. */
    public void update(float dt) {
        ArrayList<Object[]> due = new ArrayList<>(pending);
        pending.clear();
        for (Object[] p : due) ((SpineTrackEntry) p[0]).fire((Integer) p[1], "");
        for (int i = 0; i < tracks.size(); i++) {
            SpineTrackEntry entry = tracks.get(i);
            if (entry == null) continue;
            if (!entry.started) {
                entry.started = true;
                entry.fire(SpineTrackEntry.START, "");
            }
            entry.advance(dt * timeScale);
            SpineTrackEntry next = entry.next;
            if (next != null && tracks.get(i) == entry && entry.getTrackTime() >= next.delay) {
                tracks.set(i, next);
                entry.fire(SpineTrackEntry.END, "");
                entry.fire(SpineTrackEntry.DISPOSE, "");
                next.started = true;
                next.fire(SpineTrackEntry.START, "");
            }
        }
    }

    private void later(SpineTrackEntry entry, int type) {
        pending.add(new Object[]{entry, type});
    }

    private void setCurrent(int trackIndex, SpineTrackEntry entry) {
        while (tracks.size() <= trackIndex) tracks.add(null);
        tracks.set(trackIndex, entry);
    }

    /** How long the named animation lasts, seconds; 0 where the skeleton has no such animation. */
    public float getAnimationDuration(String name) {
        return hasAnimation(name) ? data.getDuration(name) : 0f;
    }

    /** Queues an empty animation on the track after delay: the track then ends. */
    public SpineTrackEntry addEmptyAnimation(int trackIndex, float mixDuration, float delay) {
        SpineTrackEntry entry = new SpineTrackEntry(this, trackIndex, null, false, 0f);
        SpineTrackEntry last = getCurrent(trackIndex);
        if (last == null) return entry;
        while (last.next != null) last = last.next;
        entry.delay = delay <= 0f ? last.getTrackDuration() + delay : delay;
        last.next = entry;
        return entry;
    }
}
