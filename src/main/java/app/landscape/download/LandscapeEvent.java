package app.landscape.download;

import rs.core.event.Event;

/** An event a landscape raises for its host, named by its type, e.g. "openAlarmClock". */
public class LandscapeEvent extends Event {
    public LandscapeEvent(String type) {
        super(type);
    }
}
