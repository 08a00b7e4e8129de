package random

import util.NoRepeatRandom

/** Random ints in 0 until bound that avoid the last `history` results. */
class Randomizer(history: Int) {
    private val source = NoRepeatRandom(history)

    fun next(bound: Int) = source.nextInt(bound)
}
