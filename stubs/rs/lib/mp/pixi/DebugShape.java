// Stand-in for the renderer (not the real engine): the round marker that debug views place.
package rs.lib.mp.pixi;

public class DebugShape extends Circle {
    /** The marker's height, twice its radius. */
    public float height() {
        return getHeight();
    }
}
