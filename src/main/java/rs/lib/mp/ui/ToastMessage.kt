package rs.lib.mp.ui

/** A short message to toast, for a long or a short time. */
class ToastMessage(@JvmField val text: String, @JvmField val isLong: Boolean)
