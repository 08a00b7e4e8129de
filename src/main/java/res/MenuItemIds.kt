package res

import yo.app.R

object MenuItemIds {
    @JvmField
    val ID_CONTAINER = R.id.placeholder_container

    @JvmField
    val ID_ICON = R.id.icon
}
