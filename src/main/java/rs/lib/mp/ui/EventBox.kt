package rs.lib.mp.ui

/** A button of a dialog: its text, and what pressing it does (nothing more than closing where null). */
class EventBox @JvmOverloads constructor(val text: String, val action: (() -> Unit)? = null)
