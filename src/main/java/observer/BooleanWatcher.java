package observer;

import functions.BooleanCallback;

/**
 * Hands a changed boolean to {@link #onChange} until disposed.
 */
public class BooleanWatcher {
    public BooleanCallback onChange;
    private Boolean value;

    public void setValue(boolean v) {
        if (onChange == null || (value != null && value == v)) return;
        value = v;
        onChange.invoke(v);
    }

    public void dispose() {
        onChange = null;
    }
}
