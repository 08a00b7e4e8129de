/*
 * Reads a LocationInfo from a Bundle. The location id string is required, and the is-home flag
 * defaults to false when absent.
 */
package app.ui.location;

import android.os.Bundle;

import location.LocationInfo;

public abstract class LocationArgs {
    private static final LocationInfo parseBundle(Bundle bundle) {
        String string = bundle.getString("extra_location_id");

        // A missing location id fails fast with IllegalStateException instead of building a
        // LocationInfo.
        if (string == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }

        return new LocationInfo(string, bundle.getBoolean("extra_is_home", false));
    }

    public static final LocationInfo fromBundle(Bundle bundle) {
        return parseBundle(bundle);
    }
}
