/*
 * Exposes the application context that ContextHolder holds.
 */
package geometry

import android.content.Context

object AppContextProvider {
    val context: Context
        get() = ContextHolder.context
}
