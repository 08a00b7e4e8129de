/*
 * A mutable holder for four integer rectangle edges, each starting at zero.
 */
package app.android;

public final class IntRect {
	public  int left;
	public  int top;
	public  int right;
	public int bottom;
}
