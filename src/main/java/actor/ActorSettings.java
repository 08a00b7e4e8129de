/*
 * Mutable settings with an enabled flag, X and Y offsets, a lock flag, and a duration that
 * defaults to 500 ms.
 */
package actor;

import rs.lib.mp.gl.actor.Actor;

public final class ActorSettings {
    public boolean enabled = true;

    public float offsetX;
    public float offsetY;
    public boolean locked;
    public float durationMs = 500.0f;

    public final Actor getActor() {
        return null;
    }
}
