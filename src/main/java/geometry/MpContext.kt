package geometry

import android.content.Context

/** The platform context that shared code hands to Android parts, such as the ad providers. */
open class MpContext(private val androidContext: Context) {
    fun getContext(): Context = androidContext
}
