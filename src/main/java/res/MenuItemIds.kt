/*
 * Static view ids for a placeholder container and an icon, and ids named for delete, copy,
 * select-all and share items.
 */
package res

import yo.app.R

object MenuItemIds {
    @JvmField
    val ID_CONTAINER = R.id.placeholder_container

    @JvmField
    val ID_ICON = R.id.icon

    @JvmField
    val ITEM_DELETE = R.id.item_delete

    @JvmField
    val ITEM_COPY = R.id.item_copy

    @JvmField
    val ITEM_SELECT_ALL = R.id.item_select_all

    @JvmField
    val ITEM_SHARE = R.id.item_share
}
