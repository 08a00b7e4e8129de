/*
 * Exposes the hold animation resource id as a static Java field.
 */
package commonres

import yo.app.R

object Anims {
    @JvmField
    val hold = R.anim.hold
}
