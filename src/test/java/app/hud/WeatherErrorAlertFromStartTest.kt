/*
 * Starts MainActivity without the server rule. It waits up to 60 s for the current weather to
 * carry an error and for a visible, laid-out NowPanel in the HUD, then taps that panel through the
 * GL surface. The dialog that appears must be titled Error. It must show the error's user message,
 * or the developer message when the user message is null.
 */
package app.hud

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import weather.NowPanel
import yo.activity.MainActivity
import yo.dev.idleUntil
import yo.dev.tap
import yo.host.YoWindowApplication

/** With the server off, the now panel holds the weather's load error, and a tap on it shows the error alert. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class WeatherErrorAlertFromStartTest {
    @Test
    fun theErrorAlertShowsWithTheServerOff() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val win = main.mainFragment()!!.windowController
        val error = { win.gameView.location().weather.current.weather.error }
        // The HUD may still be null early on, hence the nullable cast. The panel is searched for
        // again each round, so a panel added later is still found.
        assertTrue(idleUntil(60000) { error() != null && (win.glView.hud as DisplayObject?)?.let { find(it) }?.let { it.isVisible && it.width > 0f } == true })
        tap((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), find(win.glView.hud as DisplayObject)!!)
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Error", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals(error()!!.getUserMessage() ?: error()!!.getDeveloperMessage(), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    /**
     * Returns the first NowPanel in a depth-first walk of the display tree, or null if there is
     * none.
     */
    private fun find(o: DisplayObject): NowPanel? =
        o as? NowPanel ?: (o as? Container)?.children?.firstNotNullOfOrNull { find(it) }
}
