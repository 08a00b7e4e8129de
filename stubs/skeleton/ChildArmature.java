// Stand-in for the renderer (not the real engine): a child armature that keeps its event
// listeners by event type.
package skeleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.core.event.Event;
import rs.core.event.EventListener;

public class ChildArmature {
    private final Map<String, List<EventListener<Event>>> listeners = new HashMap<>();

    public void addEventListener(String type, EventListener<Event> listener) {
        List<EventListener<Event>> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(type, list);
        }
        list.add(listener);
    }

    public void removeEventListener(String type, EventListener<Event> listener) {
        List<EventListener<Event>> list = listeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }
}
