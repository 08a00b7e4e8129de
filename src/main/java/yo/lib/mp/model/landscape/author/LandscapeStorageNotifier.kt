package yo.lib.mp.model.landscape.author

import rs.core.event.EventQueue

/** Tells that the storage of the user's landscapes has changed, e.g. its folder was forgotten. */
object LandscapeStorageNotifier {
    val onMajorChange = EventQueue()
}
