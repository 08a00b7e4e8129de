/*
 * Exposes the item background drawable id to Java callers.
 */
package commonres

import yo.app.R

object Drawables {
    @JvmField
    val itemBackground = R.drawable.item_background
}
