/*
 * Gives typed access to the comment panel's child views under one root view group. Each property
 * calls findViewById on every read, so nothing is cached and each lookup reflects the current view
 * tree.
 */
package comments

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import commentsres.MenuItemIds
import commonres.LayoutIds
import yo.ui.view.EditTextWithBackListener

class CommentBinding(
    private val root: ViewGroup
) {
    val overlayView: View
        get() = root.findViewById(MenuItemIds.overlayView)
    val panelView: View
        get() = root.findViewById(MenuItemIds.panelView)
    /**
     * Unlike the other views, the progress view's ID comes from LayoutIds rather than MenuItemIds.
     */
    val progressView: View
        get() = root.findViewById(LayoutIds.progressView)
    val titleView: TextView
        get() = root.findViewById(MenuItemIds.titleView)
    val hintView: View
        get() = root.findViewById(MenuItemIds.hintView)
    val sendButton: View
        get() = root.findViewById(MenuItemIds.sendButton)
    val inputField: EditTextWithBackListener
        get() = root.findViewById(MenuItemIds.inputField)

    companion object {
    }
}
