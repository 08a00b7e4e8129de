package e6

import kotlin.random.Random

/** Random choices of the landscape scripts. */
object w_2 {
    /** A random int from 0 up to, not including, [n]. */
    @JvmStatic
    fun b(n: Int): Int = Random.nextInt(n)
}
