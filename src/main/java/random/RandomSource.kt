package random

import kotlin.random.Random

/**
 * A source of random numbers; DEFAULT, also reachable as RandomSource itself, draws from the
 * process-wide generator.
 */
open class RandomSource(private val random: Random) {
    fun nextFloat() = random.nextFloat()

    fun nextDouble() = random.nextDouble()

    companion object DEFAULT : RandomSource(Random.Default)
}
