/*
 * Exposes the loading placeholder item's layout id as a static field.
 */
package res

import yo.app.R

object ListLayoutIds {
    @JvmField
    val LAYOUT_PLACEHOLDER = R.layout.loading_placeholder_item
}
