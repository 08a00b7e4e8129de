/*
 * Mutable status of a forecast load: its label, loaded and loading flags, timestamp and error.
 * reset restores the field defaults, and clone makes a field-by-field copy that shares the same
 * error object.
 */
package app.forecast;

import rs.core.RsError;

public final class ForecastState {
    public String label;
    public boolean loaded;
    public boolean loading;
    public long timestamp;
    public RsError error;

    public final void reset() {
        label = null;
        loaded = false;
        loading = false;
        timestamp = 0L;
        error = null;
    }

    @Override
    public final Object clone() {
        ForecastState result = new ForecastState();
        result.label = label;
        result.loaded = loaded;
        result.loading = loading;
        result.timestamp = timestamp;
        result.error = error;
        return result;
    }
}
