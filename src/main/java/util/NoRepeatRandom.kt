package util

import kotlin.random.Random

/**
 * Random ints that avoid the last `history` results while the bound leaves other choices:
 * with history 2 and bound 7, no value comes up again within the next two draws.
 */
class NoRepeatRandom(private val history: Int) {
    private val recent = ArrayDeque<Int>()

    fun nextInt(bound: Int): Int {
        val choices = (0 until bound).filter { it !in recent }
        val value = if (choices.isEmpty()) Random.nextInt(bound) else choices.random()
        recent.addLast(value)
        while (recent.size > history) recent.removeFirst()
        return value
    }
}
