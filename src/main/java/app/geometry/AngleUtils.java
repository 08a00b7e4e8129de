/*
 * A singleton that converts degrees to radians; 180 degrees gives Math.PI.
 */
package app.geometry;

public final class AngleUtils {
	public static final AngleUtils INSTANCE = new AngleUtils();
	private AngleUtils() {
	}

	public final double toRadians(double degrees) {
		return degrees * Math.PI / 180.0;
	}
}
