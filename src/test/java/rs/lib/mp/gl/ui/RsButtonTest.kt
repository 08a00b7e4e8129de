/*
 * Checks RsButton touch handling, layout and skin. Probe records each doClick with the selection
 * state at that moment. Guard is a container whose canHandleTouch can be switched off, to test
 * that an enclosing widget can veto a click. Touches go through dispatchMotion on a Renderer's
 * stage; as the steps show, a MotionEvent's first argument is 0 for touching down and 1 for the
 * release.
 */
package rs.lib.mp.gl.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.ui.UiContainer

@RunWith(RobolectricTestRunner::class)
class RsButtonTest {
    private class Probe : RsButton() {
        val calls = ArrayList<String>()
        /**
         * Records isSelected at click time, which shows whether the toggle has flipped before
         * doClick runs.
         */
        override fun doClick() { calls.add("doClick selected=$isSelected") }
    }

    private class Guard : UiContainer() {
        var refuse = false
        /**
         * Adds the refuse flag to the base check, so setting refuse makes the container decline
         * touches.
         */
        override fun canHandleTouch(e: InteractionEvent) = super.canHandleTouch(e) && !refuse
    }

    @Test
    fun releaseOverTheButtonClicksAndTogglesReleaseElsewhereDoesNot() {
        val stage = Renderer().stage
        val guard = Guard()
        // The button is placed at 100,100, so touches at 105 land on it and touches at 5,5 miss
        // it.
        val button = Probe().apply { setText("Go"); setToggleable(true); x = 100f; y = 100f }
        guard.addChild(button)
        stage.addChild(guard)
        // validate is called before any touch, so the button's size is settled when touches are
        // hit-tested.
        button.validate()
        val states = ArrayList<Int>()
        button.onStateChange.add { b: RsButton -> states.add(b.state) }
        button.onClick.add { b: RsButton -> button.calls.add("onClick") }

        stage.dispatchMotion(MotionEvent(0, 105f, 105f))
        assertEquals(2, button.state)
        stage.dispatchMotion(MotionEvent(1, 106f, 106f))
        assertEquals(listOf("doClick selected=true", "onClick"), button.calls)
        // A release over the button selects it before doClick runs, then onClick listeners run,
        // and the state goes from 2 to 1.
        assertEquals(listOf(2, 1), states)

        // released off the button: back to 0 and no click
        stage.dispatchMotion(MotionEvent(0, 105f, 105f))
        stage.dispatchMotion(MotionEvent(1, 5f, 5f))
        assertEquals(0, button.state)
        assertEquals(2, button.calls.size)

        // an enclosing widget that refuses the touch keeps the release from clicking
        stage.dispatchMotion(MotionEvent(0, 105f, 105f))
        guard.refuse = true
        stage.dispatchMotion(MotionEvent(1, 105f, 105f))
        assertEquals(2, button.calls.size)
        // The selection from the first click is kept, since neither later release clicked.
        assertTrue(button.isSelected)
    }

    @Test
    fun buttonSizesToItsLabelAndPaddingAndRoundButtonsAreSquare() {
        val button = RsButton().apply { setPadding(8f); setText("abcd") }
        button.validate()
        val text = button.textField
        // Padding 8 on each side adds 16 to the label's width and height, and the label sits 8 in
        // from the left.
        assertEquals(text.width + 16f, button.width, 0f)
        assertEquals(text.height + 16f, button.height, 0f)
        assertEquals(8f, text.x, 0f)

        button.setRound(true)
        button.validate()
        // After setRound and another validate, width and height must be equal.
        assertEquals(button.width, button.height, 0f)
        // the label stays centred in the wider square
        assertEquals((button.height - text.height) / 2, text.y, 0.001f)
        assertFalse(button.isInvalid)
    }

    @Test
    fun skinTakesTheThemeAlphaUnlessAFixedOneIsSetAndShowsThePressedColour() {
        val stage = Renderer().stage
        val button = RsButton()
        stage.addChild(button)
        val skin = button.skin as AlphaSkin
        // With nothing set, the alpha comes from the stage theme's backgroundAlpha key.
        assertEquals(stage.theme.getFloat("backgroundAlpha"), skin.backgroundAlpha, 0f)
        skin.setBackgroundAlpha(0.25f)
        assertEquals(0.25f, skin.backgroundAlpha, 0f)
        // NaN clears the fixed alpha; with the theme key also removed, the alpha falls to 0.
        skin.setBackgroundAlpha(Float.NaN)
        skin.setBackgroundAlphaKey(null)
        assertEquals(0f, skin.backgroundAlpha, 0f)

        skin.setPressedColor(0xAF1900)
        button.validate()
        stage.dispatchMotion(MotionEvent(0, 1f, 1f))
        // Touching down on the button must switch the skin's background to the pressed colour.
        assertEquals(0xAF1900, skin.backgroundColor)
    }
}
