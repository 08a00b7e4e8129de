/*
 * Maps appear and disappear to the fade-in and fade-out animations.
 */
package resources

import yo.app.R

object AnimIds {
    @JvmField
    val appear = R.anim.fade_in

    @JvmField
    val disappear = R.anim.fade_out
}
