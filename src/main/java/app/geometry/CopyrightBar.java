/*
 * Holds a latitude and longitude as floats that never change after construction; copy builds a new
 * instance with both values.
 */
package app.geometry;

/**
 * A position on the earth, in degrees.
 */
public final class CopyrightBar {
	private final float latitude;
	private final float longitude;

	public CopyrightBar(float latitude, float longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public final float getLatitude() {
		return this.latitude;
	}

	public final float getLongitude() {
		return this.longitude;
	}

	public final CopyrightBar copy() {
		return new CopyrightBar(this.latitude, this.longitude);
	}
}
