package app.core

import geometry.FloatMath

/**
 * Spaces out a reminder that is checked again and again: with a counter that grows at each check
 * it missed, it is due at counts 0, 2, 4, 8, 16 ..., so each showing waits twice as long as the last.
 */
object Backoff {
    fun isDue(count: Int): Boolean = FloatMath.INSTANCE.isPowerOfTwoAboveOne(count)
}
