package app.async;

/** Called with an event's value. */
public interface EventCallback {
    void onEvent(Object value);
}
