package geometry

import android.content.Context

/**
 * Holds the application context. The Application sets it in onCreate; every other context
 * holder reads it from here.
 */
object ContextHolder {
    lateinit var context: Context
}
