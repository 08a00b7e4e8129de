package markers;

/**
 * The common base of the marker types: it has no members.
 */
public interface Marker {
}
