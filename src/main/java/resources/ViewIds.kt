package resources

import yo.app.R

object ViewIds {
    /** The text of a progress view. */
    @JvmField
    val text_view = R.id.text_view
}
