/*
 * A 2D line segment held as two Vector2 points. dx, dy, length and angle read the current vector
 * values, while the float fields only keep the constructor inputs after NaN replacement.
 */
package app.vector;

import app.math.Vector2;

public final class Segment {
	private float startX;
	private float startY;
	private float endX;
	private float endY;
	public Vector2 start;
	public Vector2 end;

	public final float angle() {
		float cx = this.dx();
		float cy = this.dy();
		float l = this.length();
		// Dividing both components by the length keeps the direction, so (0,0) to (1,1) gives 45
		// degrees. A zero-length segment divides 0 by 0, and the result is NaN.
		return (float)(Math.atan2((double)(cy / l), (double)(cx / l)) * 180.0 / Math.PI);
	}

	public final float dx() {
		return this.end.getValues()[0] - this.start.getValues()[0];
	}

	public final float dy() {
		return this.end.getValues()[1] - this.start.getValues()[1];
	}

	public final void setEnd(float x, float y) {
		// Writes into the vector's values array in place; the endX and endY fields keep their
		// constructor values.
		this.end.getValues()[0] = x;
		this.end.getValues()[1] = y;
	}

	public final void setStart(float x, float y) {
		this.start.getValues()[0] = x;
		this.start.getValues()[1] = y;
	}

	@Override
	public String toString() {
		Vector2 startPoint = this.start;
		Vector2 endPoint = this.end;
		return "start=" + startPoint + ", end=" + endPoint;
	}
	public Segment(float startX, float startY, float endX, float endY) {
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
		// Each NaN coordinate becomes 0 before the vectors are built, so Segment(NaN, 2, 3, 4)
		// starts at (0, 2).
		float value = this.startX;
		if (Float.isNaN(value)) {
			value = 0.0F;
			this.startX = value;
		}

		value = this.startY;
		if (Float.isNaN(value)) {
			value = 0.0F;
			this.startY = value;
		}

		value = this.endX;
		if (Float.isNaN(value)) {
			value = 0.0F;
			this.endX = value;
		}

		value = this.endY;
		if (Float.isNaN(value)) {
			value = 0.0F;
			this.endY = value;
		}

		this.start = new Vector2(this.startX, this.startY);
		this.end = new Vector2(this.endX, this.endY);
	}

	public final float length() {
		float cx = this.dx();
		float cy = this.dy();
		return (float)Math.sqrt(cx * cx + cy * cy);
	}
}
