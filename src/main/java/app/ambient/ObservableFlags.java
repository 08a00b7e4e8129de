package app.ambient;

import rs.core.event.EventSignal;

/**
 * Two flags plus a signal that listeners use to learn about changes.
 */
public final class ObservableFlags {
    /**
     * Built with the arguments false, 1 and null.
     */
    public final EventSignal onChange = new EventSignal(false, 1, null);
    public boolean dirty;
    public boolean active;
}
