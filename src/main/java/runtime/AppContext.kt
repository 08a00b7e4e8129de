/*
 * Reads the Android context from ContextHolder on each access.
 */
package runtime

import android.content.Context
import geometry.ContextHolder

object AppContext {
    val context: Context
        get() = ContextHolder.context
}
