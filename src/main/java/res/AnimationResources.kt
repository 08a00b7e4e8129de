/*
 * Exposes the app's fade-in and fade-out animation resource ids as static fields visible to Java.
 */
package res

import yo.app.R

object AnimationResources {
    @JvmField
    val FADE_IN = R.anim.fade_in

    @JvmField
    val FADE_OUT = R.anim.fade_out
}
