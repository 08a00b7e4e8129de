package rs.lib.mp.spine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class SpineAnimationStateTest {
    private val log = ArrayList<String>()

    private fun listen(entry: SpineTrackEntry) {
        entry.setListener { _, type, e, name -> log.add("${e.animationName}:$type$name") }
    }

    @Test
    fun aTrackCompletesAfterItsDurationAndTheQueuedEntryFollows() {
        val data = SpineAnimationData()
        data.addEvent("dig", 45, "snd")
        val state = SpineAnimationState(data)
        val dig = state.setAnimation(0, "dig", false)
        val idle = state.addAnimation(0, "idle", true, 0f)
        listen(dig)
        listen(idle)
        var completed = 0
        dig.runOnComplete { completed++ }

        // 45 frames at 30 fps: the event comes at 1.5 s, the end one frame later
        state.update(1f)
        assertEquals(listOf("dig:0"), log)
        state.update(0.6f)
        assertEquals(listOf("dig:0", "dig:5snd", "dig:3", "dig:2", "dig:4", "idle:0"), log)
        assertEquals(1, completed)
        assertSame(idle, state.getCurrent(0))

        // a looping entry completes once a cycle and stays current
        log.clear()
        state.update(2.5f)
        assertEquals(listOf("idle:3", "idle:3"), log)
        assertSame(idle, state.getCurrent(0))
    }

    @Test
    fun aFinishedEntryHoldsItsTrackUntilReplaced() {
        val state = SpineAnimationState(SpineAnimationData())
        val open = state.setAnimation(0, "open", false)
        listen(open)
        state.update(2f)
        assertTrue(open.isComplete)
        assertSame(open, state.getCurrent(0))
        state.setAnimation(0, "close", false)
        assertEquals(listOf("open:0", "open:3", "open:1", "open:2", "open:4"), log)
    }
}
