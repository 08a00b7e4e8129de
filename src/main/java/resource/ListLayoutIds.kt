/*
 * Static layout ids for a single item, a dialog's content and a radio item.
 */
package resource

import yo.app.R

object ListLayoutIds {
    @JvmField
    val singleItem = R.layout.single_item

    @JvmField
    val dialogContent = R.layout.binding_dialog_content

    @JvmField
    val radioItem = R.layout.radio_item
}
