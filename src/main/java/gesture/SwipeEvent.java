package gesture;

/** A swipe snapping to a state: inverted where that state is not the one the swipe began in. */
public class SwipeEvent {
    private final int state;
    private final boolean inverted;

    public SwipeEvent(int state, boolean inverted) {
        this.state = state;
        this.inverted = inverted;
    }

    /** The state the swipe snaps to. */
    public int getState() { return state; }

    public boolean isInverted() { return inverted; }
}
