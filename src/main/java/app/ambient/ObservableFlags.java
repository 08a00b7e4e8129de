/*
 * Holds dirty and active flags alongside a signal for announcing changes.
 */
package app.ambient;

import rs.core.event.EventSignal;

public final class ObservableFlags {
    public final EventSignal onChange = new EventSignal();
    public boolean dirty;
    public boolean active;
}
