/*
 * Converts a dimension resource to dp with rounding; 25 px at density 2.0 gives 13.
 */
package app.android;

import android.content.res.Resources;

public abstract class ResourceUtils {
	public static int resDimenToDp(Resources res, int resId) {
		return Math.round(res.getDimension(resId) / res.getDisplayMetrics().density);
	}
}
