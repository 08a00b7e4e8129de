/*
 * Exposes the application context that ContextHolder holds.
 */
package geometry

import android.content.Context

object AndroidContext {
    fun getContext(): Context = ContextHolder.context
}
