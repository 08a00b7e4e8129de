package app.window2

import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import app.header.Header
import app.hud.PhoneScreenController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import units.UnitSystems
import yo.activity.MainActivity
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import yo.dev.tap
import yo.host.YoWindowApplication
import yo.host.ui.options.UnitsSettingsActivity

/** The phone header's "more" button opens the main screen's menu; its Units entry opens the units screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class MainMenuFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theMoreButtonsMenuOpensTheUnitsScreenWhosePickShowsOnTheMainScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val win = activity.mainFragment()!!.windowController
        val weather = win.gameView.location().weather
        // Both conditions matter: the header is reached only through the phone HUD, and the
        // expected temperature later comes from loaded current weather; 30 s leaves room for the
        // first load.
        assertTrue(idleUntil(30000) { weather.current.weather.have && win.glView.hud is PhoneScreenController })
        val hud = win.glView.hud as PhoneScreenController
        // The HUD is drawn in GL rather than as Android views, so tap sends a touch to the GL
        // surface at the button's place.
        tap((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), (hud.header as Header).moreButton)
        assertTrue(idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(listOf("Units", "Get Full Version", "Subscription", "Blocked users", "Rate the app"),
            (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        // Position 0 is "Units", as the entry list checked above shows.
        list.performItemClick(null, 0, 0)
        // The menu starts the units screen for a result, and the recorded intent is reused below
        // to build that activity.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(UnitsSettingsActivity::class.java.name, started.component!!.className)

        // Another unit system picked on that screen shows in the main screen's temperature now.
        val target = if (UnitSystems.get().getId() == "us") "metric" else "us"
        val units = Robolectric.buildActivity(UnitsSettingsActivity::class.java, started).setup().get()
        assertTrue(idleUntil { units.findViewById<android.view.View>(android.R.id.list)?.findViewWithTag<android.view.View>("unit_system") != null })
        val row = units.findViewById<android.view.View>(android.R.id.list).findViewWithTag<android.view.ViewGroup>("unit_system")
        (row.getChildAt(1) as Spinner).setSelection(listOf("metric", "us", "russia", "custom").indexOf(target))
        val c = weather.current.weather.temperature
        // The expected text treats the loaded value as Celsius; for example 7 with target "us"
        // gives 7*9/5+32 = 44.6, which rounds to "45°", while "metric" keeps "7°".
        val expected = Math.round(if (target == "us") c * 9 / 5 + 32 else c).toString() + "\u00b0"
        // Only the part before the first space is compared, so anything after the degree mark is
        // ignored; both the unit change and the redraw are polled.
        assertTrue(idleUntil { UnitSystems.get().getId() == target && texts(hud.getForecastController().getPanel())[0].substringBefore(' ') == expected })
    }

    /**
     * Depth first, each text field adds its own text before its visible children are searched;
     * hidden branches are skipped whole, so index 0 is the first visible text.
     */
    private fun texts(o: rs.lib.mp.pixi.DisplayObject): List<String> =
        (if (o is text.TextField) listOf(o.text) else emptyList()) +
            (if (o is rs.lib.mp.pixi.Container) o.children.filter { it.isVisible }.flatMap { texts(it) } else emptyList())
}
