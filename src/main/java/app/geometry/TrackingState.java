/*
 * Mutable tracking settings that start with origin and target at (0, 0), heading 0, damping 0.5
 * and enabled set to true.
 */
package app.geometry;

public final class TrackingState {
	public Point origin;
	public  Point target;
	public double heading;
	public  double damping;
	public  boolean enabled;

	public TrackingState() {
		this.origin = new Point(0.0, 0.0
		);
		this.target = new Point(0.0, 0.0
		);
		this.damping = 0.5;
		this.enabled = true;
	}
}
