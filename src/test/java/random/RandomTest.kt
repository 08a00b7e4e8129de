/*
 * Tests the random helpers statistically: weighted picking, inclusive integer ranges, no-repeat
 * draws, a Randomizer and a Toggle. Each check samples many draws, so a correct implementation
 * passes with near certainty while a wrong bound or weight shows up.
 */
package random

import g8.Toggle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import randomutil.WeightedEntry
import util.NoRepeatRandom

// Under Robolectric: on a plain JVM, Kotlin's default Random probes android.os.Build, whose failed
// init then breaks the Robolectric tests that run later in the same JVM.
@RunWith(RobolectricTestRunner::class)
class RandomTest {
    @Test
    fun weightedChoiceNeverPicksZeroWeightAndFollowsWeights() {
        val chooser = WeightedChooser(arrayOf(0f to "never", 3f to "a", 1f to "b"))
        val picks = List(4000) { chooser.choose() }
        assertTrue("never" !in picks)
        // Weights 3 and 1 out of a total of 4 give "a" an expected share of 0.75, and over 4000
        // picks a tolerance of 0.05 leaves wide slack.
        assertEquals(0.75, picks.count { it == "a" } / 4000.0, 0.05)
        assertNull(WeightedChooser(emptyArray<Pair<Float, Int>>()).pickOrNull())
        // One entry has weight 0, so every pick must come from the entry weighted 0.2.
        val built = List(100) { RandomUtils.weightedRandom(listOf(WeightedEntry(0f) { 1 }, WeightedEntry(0.2f) { 2 })) }
        assertEquals(setOf(2), built.toSet())
    }

    @Test
    fun randomIntIncludesBothEnds() {
        // Over 300 draws from 1 to 3, all three values almost surely appear if both ends are
        // included.
        assertEquals(setOf(1, 2, 3), List(300) { RandomUtils.randomInt(1, 3) }.toSet())
    }

    @Test
    fun noRepeatAndCooldown() {
        val r = NoRepeatRandom(2)
        val draws = List(300) { r.nextInt(7) }
        // Every run of three consecutive draws must hold three different values.
        draws.windowed(3).forEach { assertEquals(3, it.toSet().size) }
        assertNotEquals(Randomizer(1).let { listOf(it.next(2), it.next(2)) }.distinct().size, 1)
        val t = Toggle(1)
        // Toggle(1) must start with true and flip on each call.
        assertEquals(listOf(true, false, true, false), List(4) { t.next() })
    }
}
