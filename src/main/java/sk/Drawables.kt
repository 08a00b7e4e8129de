package sk

import yo.app.R

/** Drawables that the window's Android dialogs show. */
object Drawables {
    /** Shown while an image loads. */
    @JvmField
    val PLACEHOLDER_ICON = R.drawable.landscape_thumb_placeholder
}
