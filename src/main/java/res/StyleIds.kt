/*
 * Exposes the popup menu style resource id as a static field.
 */
package res

import yo.app.R

object StyleIds {
    @JvmField
    val PopupMenu = R.style.PopupMenu
}
