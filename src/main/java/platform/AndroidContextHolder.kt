/*
 * Exposes the shared Android context, read again from ContextHolder on each access.
 */
package platform

import android.content.Context
import geometry.ContextHolder

object AndroidContextHolder {
    val context: Context
        get() = ContextHolder.context
}
