/*
 * Marker sub-interface of Marker that declares no members of its own.
 */
package contract;

import markers.Marker;

public interface SequenceMarker extends Marker {
}
