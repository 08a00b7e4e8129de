/*
 * Static dimension ids for the cover height and a cell's left, right and vertical padding.
 */
package resource

import yo.app.R

object DimenIds {
    @JvmField
    val coverHeight = R.dimen.cover_height

    @JvmField
    val cellPaddingLeft = R.dimen.cell_padding_left

    @JvmField
    val cellPaddingRight = R.dimen.cell_padding_right

    @JvmField
    val cellPaddingY = R.dimen.cell_padding_y
}
