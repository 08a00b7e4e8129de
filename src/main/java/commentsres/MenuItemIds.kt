/*
 * Exposes the comment panel's view ids to Java callers as static fields through JvmField.
 */
package commentsres

import yo.app.R

/** Views of the comment input panel. */
object MenuItemIds {
    @JvmField
    val overlayView = R.id.overlay_view

    @JvmField
    val panelView = R.id.panel_view

    @JvmField
    val titleView = R.id.title_view

    @JvmField
    val hintView = R.id.hint_view

    @JvmField
    val sendButton = R.id.send_button

    @JvmField
    val inputField = R.id.input_field
}
