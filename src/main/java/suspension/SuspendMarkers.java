package suspension;

/** The marker a suspending call returns instead of a result. */
public final class SuspendMarkers {
    private static final Object SUSPENDED = new Object();

    private SuspendMarkers() {
    }

    public static Object suspended() {
        return SUSPENDED;
    }
}
