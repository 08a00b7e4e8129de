/*
 * Exposes the drawable ids of the reply, edit, remove and cancel action icons as static fields.
 */
package res

import yo.app.R

object DrawableIds {
    @JvmField
    val ic_action_reply = R.drawable.ic_action_reply

    @JvmField
    val ic_action_edit = R.drawable.ic_action_edit

    @JvmField
    val ic_action_remove = R.drawable.ic_action_remove

    @JvmField
    val ic_action_cancel = R.drawable.ic_action_cancel
}
