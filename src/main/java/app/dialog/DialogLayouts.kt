package app.dialog

import yo.app.R

object DialogLayouts {
    /** A dialog body with one check box, R.id.alert_checkbox. */
    @JvmField
    val alertCheckbox = R.layout.alert_checkbox
}
