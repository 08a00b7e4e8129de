/*
 * Example: 50 dp at density 2.75 is 137.5, which rounds to 138.
 */
package androidutil

import geometry.ContextHolder

object DebugFlags {
    /** Density-independent pixels to pixels. */
    fun dpToPx(dp: Int): Int = Math.round(dp * ContextHolder.context.resources.displayMetrics.density)
}
