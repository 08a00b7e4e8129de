package random

import kotlin.random.Random

/**
 * Picks one value of (weight, value) pairs, each with a chance of its weight over the sum of all
 * weights: weights 3 and 1 give the first value three times in four.
 */
class WeightedChooser<T>(private val entries: Array<out Pair<Float, T>>) {
    private val total = entries.sumOf { it.first.toDouble() }.toFloat()

    private fun index(): Int {
        var r = Random.nextFloat() * total
        for (i in entries.indices) {
            r -= entries[i].first
            if (r < 0f) return i
        }
        return entries.lastIndex
    }

    /** Null when there are no entries. */
    fun pickOrNull(): T? = if (entries.isEmpty()) null else entries[index()].second

    fun pick(): T = entries[index()].second

    fun choose(): T = pick()
}
