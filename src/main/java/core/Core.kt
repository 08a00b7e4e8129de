/*
 * A singleton whose only job is handing out the Android context from ContextHolder.
 */
package core

import android.content.Context
import geometry.ContextHolder

object Core {
    fun getInstance(): Core = this

    fun getContext(): Context = ContextHolder.context
}
