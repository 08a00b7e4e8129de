package random

import randomutil.WeightedEntry
import kotlin.random.Random

object RandomUtils {
    /** min..max, both ends included. */
    fun randomInt(min: Int, max: Int) = Random.nextInt(min, max + 1)

    /** Uniform in [min, max). */
    fun randomFloat(min: Float, max: Float) = min + (max - min) * Random.nextFloat()

    fun nextFloat(min: Float, max: Float) = randomFloat(min, max)

    fun range(min: Float, max: Float) = randomFloat(min, max)

    fun randomRange(min: Float, max: Float) = randomFloat(min, max)

    /** Uniform in [min, max). */
    fun nextLong(min: Long, max: Long) = Random.nextLong(min, max)

    fun randomItem(items: IntArray) = items[Random.nextInt(items.size)]

    fun <T> randomItem(items: Array<T>) = items[Random.nextInt(items.size)]

    fun <T> randomItem(items: List<T>) = items[Random.nextInt(items.size)]

    fun pick(items: IntArray) = randomItem(items)

    fun <T> pick(items: Array<T>) = randomItem(items)

    /**
     * Picks an entry with a chance of its weight over the sum of all weights, and returns what
     * its factory builds.
     */
    fun <T> weightedRandom(entries: List<WeightedEntry<T>>): T {
        var r = Random.nextFloat() * entries.sumOf { it.weight.toDouble() }.toFloat()
        for (entry in entries) {
            r -= entry.weight
            if (r < 0f) return entry.create()
        }
        return entries.last().create()
    }
}
