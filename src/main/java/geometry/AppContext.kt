package geometry

import android.content.Context

/** The application context, as set at the start of the program. */
object AppContext {
    fun get(): Context = ContextHolder.context

    fun getContext(): Context = ContextHolder.context
}
