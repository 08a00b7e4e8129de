/*
 * A mutable pair of double coordinates with public fields.
 */
package app.geometry;

public final class Point {
	public double x;
	public double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
