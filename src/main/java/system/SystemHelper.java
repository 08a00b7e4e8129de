/*
 * Static helpers for permission flows and state checks: an intent for the app's settings page, the
 * rationale check, and asserts that throw IllegalStateException.
 */
package system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

public final class SystemHelper {
    /**
     * Opens the system page of this app's settings, where permissions are granted.
     */
    public static Intent appSettingsIntent(Context context) {
        // Only builds the intent; the caller starts it.
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
    }

    /**
     * True when the user has denied this permission before and the system suggests explaining it
     * before asking again.
     */
    public static boolean shouldShowRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static void assertNotNull(Object value, String message) {
        if (value == null) {
            throw new IllegalStateException(message);
        }
    }

    public static void assertTrue(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    private SystemHelper() {
    }
}
