package core

/** What an update carries: whether the state changed, and whether the update is forced anyway. */
class UpdateDelta(val changed: Boolean, val forced: Boolean = false)
