/*
 * Static helpers that pick an AlarmManager call by the device's API level, always passing alarm
 * type 0, which is RTC_WAKEUP (wall-clock time).
 */
package app.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import config.DebugFlags;

public abstract class AlarmScheduler {
	public static boolean canScheduleExact(Context context) {
		// Below API 31 there is no exact-alarm permission to check, so this reports true.
		if (Build.VERSION.SDK_INT < 31) {
			return true;
		} else {
			AlarmManager manager = (AlarmManager)context.getSystemService("alarm");
			return manager.canScheduleExactAlarms();
		}
	}

	public static void scheduleExact(Context context, long triggerAtMillis, PendingIntent pending) {
		AlarmManager manager = (AlarmManager)context.getSystemService("alarm");
		// From API 23 the alarm may fire in Doze; older devices use setExact only when the debug
		// flag allows it, and otherwise the inexact set.
		if (Build.VERSION.SDK_INT >= 23) {
			manager.setExactAndAllowWhileIdle(0, triggerAtMillis, pending);
		} else {
			if (DebugFlags.supportsExactAlarms()) {
				manager.setExact(0, triggerAtMillis, pending);
			} else {
				manager.set(0, triggerAtMillis, pending);
			}
		}
	}

	public static void scheduleWhileIdle(Context context, long triggerAtMillis, PendingIntent pending) {
		AlarmManager manager = (AlarmManager)context.getSystemService("alarm");
		// From API 31 an inexact alarm that is allowed while idle is used; lower levels fall back
		// to scheduleExact.
		if (Build.VERSION.SDK_INT >= 31) {
			manager.setAndAllowWhileIdle(0, triggerAtMillis, pending);
		} else {
			scheduleExact(context, triggerAtMillis, pending);
		}

	}
}
