/*
 * Checks that a press and drag on RsSlider set its value from the place on the track, clamped at
 * the end. It also checks that press, each change and release reach the listeners in order, with
 * state 1 while pressed and 0 after, and that discrete mode rounds a set value.
 */
package gui

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.pixi.Renderer

@RunWith(RobolectricTestRunner::class)
class RsSliderTest {
    @Test
    fun dragSetsTheValueFromThePlaceOnTheTrackAndPressAndReleaseAreTold() {
        val stage = Renderer().stage
        // 140 wide minus 20 of padding on each side leaves a 100-wide track.
        val slider = RsSlider().apply { setMin(0f); setMax(10f); setPaddingLeft(20f); setPaddingRight(20f); setWidth(140f) }
        stage.addChild(slider)
        slider.validate()
        val events = ArrayList<String>()
        slider.onPress.add { s: RsSlider -> events.add("press ${s.state()}") }
        slider.onChange.add { s: RsSlider -> events.add("change ${s.value()}") }
        slider.onRelease.add { s: RsSlider -> events.add("release ${s.state()}") }

        // the track runs from 20 to 120: x 45 is a quarter of it
        stage.dispatchMotion(MotionEvent(0, 45f, 5f))
        // x 500 is past the track, so the value is clamped to the maximum, 10.
        stage.dispatchMotion(MotionEvent(2, 500f, 5f))
        stage.dispatchMotion(MotionEvent(1, 500f, 5f))
        assertEquals(listOf("press 1", "change 2.5", "change 10.0", "release 0"), events)

        slider.setDiscrete(true)
        // Discrete mode rounds 3.6 to 4.
        slider.setValue(3.6f)
        assertEquals(4f, slider.value(), 0f)
    }
}
