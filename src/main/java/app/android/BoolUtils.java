package app.android;

public abstract class BoolUtils {

	/**
	 * Maps true to 1 and false to 0.
	 */
	public static final int boolToInt(boolean bool) {
		return bool ? 1 : 0;
	}

	/**
	 * True when the system draws the app edge to edge: Android 15 and later, for an app that targets them.
	 */
	public static boolean isEdgeToEdgeEnabled(android.content.Context context) {
		return android.os.Build.VERSION.SDK_INT >= 35 && context.getApplicationInfo().targetSdkVersion >= 35;
	}

}
