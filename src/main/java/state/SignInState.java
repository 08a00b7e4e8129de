package state;

/** A message for the user, shown briefly or for longer. */
public final class SignInState {
    public final String message;
    public final boolean longDuration;

    public SignInState(String message, boolean longDuration) {
        this.message = message;
        this.longDuration = longDuration;
    }

    public String getText() {
        return message;
    }

    public boolean isLong() {
        return longDuration;
    }
}
