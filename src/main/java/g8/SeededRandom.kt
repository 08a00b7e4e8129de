package g8

import kotlin.random.Random

/** Random ints from a fixed seed, so the same seed repeats the same sequence. */
class SeededRandom(seed: Int) {
    private val random = Random(seed)

    fun nextInt(bound: Int) = random.nextInt(bound)
}
