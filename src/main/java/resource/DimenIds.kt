package resource

import yo.app.R

object DimenIds {
    @JvmField
    val coverHeight = R.dimen.cover_height
}
