/*
 * Exposes the large-screen boolean resource id as a static Java field.
 */
package commonres

import yo.app.R

object BoolIds {
    @JvmField
    val is_large_screen = R.bool.is_large_screen
}
