/*
 * Exposes the toolbar and arrow colour resource ids as static Java fields.
 */
package commonres

import yo.app.R

object Colors {
    @JvmField
    val toolbarBackground = R.color.toolbar_background

    @JvmField
    val arrowTint = R.color.arrow_tint
}
