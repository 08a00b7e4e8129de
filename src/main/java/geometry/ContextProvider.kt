package geometry

import android.content.Context

/** Hands out the application context, directly or through [instance]. */
class ContextProvider(val context: Context) {
    val applicationContext: Context
        get() = context.applicationContext

    companion object {
        val instance: ContextProvider
            get() = ContextProvider(ContextHolder.context)

        fun getContext(): Context = ContextHolder.context
    }
}
