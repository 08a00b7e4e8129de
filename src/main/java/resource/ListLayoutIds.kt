package resource

import yo.app.R

object ListLayoutIds {
    @JvmField
    val singleItem = R.layout.single_item
}
