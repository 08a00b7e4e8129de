package geometry

import android.content.Context

/** The context that the ad networks are set up with: the application context. */
object AdConfig {
    val context: Context
        get() = ContextHolder.context
}
