package res

import yo.app.R

object MenuLayoutIds {
    @JvmField
    val MENU_ACTION_MODE = R.menu.action_mode
}
