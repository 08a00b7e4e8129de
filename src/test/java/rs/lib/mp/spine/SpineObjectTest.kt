package rs.lib.mp.spine

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Renderer

@RunWith(RobolectricTestRunner::class)
class SpineObjectTest {
    @Test
    fun theStageTickerPlaysASkeletonOnStageOnly() {
        val renderer = Renderer()
        val obj = SpineObject(renderer, 1L)
        obj.load(SpineAnimationData())
        obj.isPlaying = true
        var completed = 0
        obj.setAnimation(0, "wave", false, false).runOnComplete { completed++ }

        renderer.ticker.tick(2000)
        assertEquals(0, completed)
        renderer.stage.addChild(obj)
        renderer.ticker.tick(500)
        obj.isPlaying = false
        renderer.ticker.tick(600)
        assertEquals(0, completed)
        obj.isPlaying = true
        renderer.ticker.tick(600)
        assertEquals(1, completed)
    }
}
