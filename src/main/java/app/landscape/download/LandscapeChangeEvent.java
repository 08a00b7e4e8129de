package app.landscape.download;

import rs.core.event.Event;

/** A nest has shown another landscape in place of the one before. */
public class LandscapeChangeEvent extends Event {
    public Landscape previous;
    public Landscape current;

    public LandscapeChangeEvent() {
        super("landscapeChange");
    }

    public Landscape getOldLandscape() {
        return previous;
    }

    public Landscape getNewLandscape() {
        return current;
    }
}
