/*
 * Creates a notification channel only on API 26 and later, and only when no channel with that id
 * exists, so repeat calls leave an existing channel as it is.
 */
package app.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public abstract class NotificationChannels {
	public static void ensureChannel(Context context, String id, String name, String desc, int importance) {
		NotificationManager nm = (NotificationManager) context.getSystemService("notification");
		// Below API 26 the && short-circuits, so getNotificationChannel is not called on older
		// devices.
		if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(id) == null) {
			NotificationChannel channel = new NotificationChannel(id, name, importance);
			channel.setDescription(desc);
			nm.createNotificationChannel(channel);
		}
	}
}
