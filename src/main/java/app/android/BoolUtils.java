package app.android;

public abstract class BoolUtils {

	/**
	 * Maps true to 1 and false to 0.
	 */
	public static final int boolToInt(boolean bool) {
		return bool ? 1 : 0;
	}

}
