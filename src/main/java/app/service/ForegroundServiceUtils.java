/*
 * Reports whether an object is a ForegroundServiceStartNotAllowedException, a class that Android
 * provides from API 31.
 */
package app.service;

import android.app.ForegroundServiceStartNotAllowedException;

public abstract class ForegroundServiceUtils {
	public static boolean isForegroundStartNotAllowed(Object e) {
		return e instanceof ForegroundServiceStartNotAllowedException;
	}
}
