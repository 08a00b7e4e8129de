/*
 * Static ids of the action mode and comment popup menu resources.
 */
package res

import yo.app.R

object MenuLayoutIds {
    @JvmField
    val MENU_ACTION_MODE = R.menu.action_mode

    @JvmField
    val comment_popup = R.menu.comment_popup
}
