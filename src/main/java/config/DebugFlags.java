/*
 * A static helper that cannot be instantiated, answering whether exact alarms may be scheduled. On
 * API 31 and later it needs the application context from ContextHolder to reach the alarm service.
 */
package config;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;

import geometry.ContextHolder;

public final class DebugFlags {
    /**
     * From Android 12 on, exact alarms need the user's permission.
     */
    public static boolean supportsExactAlarms() {
        if (Build.VERSION.SDK_INT < 31) {
            return true;
        }
        AlarmManager manager = (AlarmManager) ContextHolder.INSTANCE.getContext().getSystemService(Context.ALARM_SERVICE);
        return manager.canScheduleExactAlarms();
    }

    private DebugFlags() {
    }
}
