package rs.core.event;

/**
 * A value that dispatches itself to its listeners whenever it changes.
 */
public class ObservableValue<T> extends EventSignal<T> {
    private T value;

    public ObservableValue(T initial) {
        value = initial;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T v) {
        if (value == null ? v == null : value.equals(v)) return;
        value = v;
        dispatch(v);
    }

    public void set(T v) {
        setValue(v);
    }
}
