// Stand-in for the renderer (not the real engine): what the skeleton runtime knows of a
// skeleton's animations. It reads no skeleton file: an animation lasts DEFAULT_DURATION seconds,
// or longer where events were added past that, and its events are the ones added here.
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.HashMap;

public class SpineAnimationData {
    /** Frames a second of the frame numbers that events are given in. */
    public static final float FPS = 30f;
    public static final float DEFAULT_DURATION = 1f;

    static final class Event {
        final float time;
        final String name;

        Event(float time, String name) {
            this.time = time;
            this.name = name;
        }
    }

    private final HashMap<String, ArrayList<Event>> events = new HashMap<>();

    /** The animation fires an event of that name when it reaches the frame. */
    public void addEvent(String animationName, int frame, String eventName) {
        ArrayList<Event> list = events.get(animationName);
        if (list == null) {
            list = new ArrayList<>();
            events.put(animationName, list);
        }
        list.add(new Event(frame / FPS, eventName));
    }

    ArrayList<Event> getEvents(String animationName) {
        ArrayList<Event> list = events.get(animationName);
        return list != null ? list : new ArrayList<>();
    }

    /** Seconds: DEFAULT_DURATION, or one frame past the animation's last event. */
    public float getDuration(String animationName) {
        float d = DEFAULT_DURATION;
        for (Event e : getEvents(animationName)) d = Math.max(d, e.time + 1f / FPS);
        return d;
    }

    public void copyFrom(SpineAnimationData other) {
        events.clear();
        for (String k : other.events.keySet()) events.put(k, new ArrayList<>(other.events.get(k)));
    }
}
