package commonres

import yo.app.R

/** Shared view ids. */
object LayoutIds {
    @JvmField
    val progressView = R.id.progress_view
}
