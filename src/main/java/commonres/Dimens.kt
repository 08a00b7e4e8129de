/*
 * Exposes the category item margin dimension id to Java callers.
 */
package commonres

import yo.app.R

object Dimens {
    @JvmField
    val categoryItemMargin = R.dimen.category_item_margin
}
