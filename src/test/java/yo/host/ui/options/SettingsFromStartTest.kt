package yo.host.ui.options

import android.view.View
import android.widget.Spinner
import androidx.appcompat.widget.SwitchCompat
import app.hud.PhoneScreenController
import app.json.upload.JsonHelper
import components.AppComponents
import geometry.DebugFlags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import yo.dev.StandInServerRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import units.UnitSystems
import yo.activity.MainActivity
import yo.core.options.OptionsLoader
import yo.core.options.UnitSystemOptions
import yo.dev.idleUntil
import yo.host.YoWindowApplication
import yo.lib.mp.model.options.DebugOptions
import java.io.File

/**
 * From the start: the units screen's choice shows on the main screen; the debug screen
 * of a debug build shows its debug-only rows and its panel switch shows the HUD's debug panel; both
 * are saved to options.json, and the start's options load reads them back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class SettingsFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @After
    fun tearDown() {
        DebugFlags.isDebug = false
    }

    @Test
    fun unitsAndDebugSettingsShowOnTheMainScreenAndAreReadBackAtTheNextStart() {
        val win = Robolectric.buildActivity(MainActivity::class.java).setup().get().mainFragment()!!.windowController
        val weather = win.gameView.location().weather
        assertTrue(idleUntil(30000) { weather.current.weather.have && win.glView.hud is PhoneScreenController })
        val hud = win.glView.hud as PhoneScreenController
        fun shown() = texts(hud.getForecastController().getPanel())[0].substringBefore(' ')
        fun days() = texts(hud.getForecastController().getPanel()).drop(1)
        assertTrue(idleUntil { days().isNotEmpty() })
        val daysBefore = days()

        // The other of metric and US units is picked on the units screen.
        val target = if (UnitSystems.get().getId() == "us") "metric" else "us"
        val units = Robolectric.buildActivity(UnitsSettingsActivity::class.java).setup()
        val system = rowOf(units.get(), "unit_system") as android.view.ViewGroup
        val spinner = system.getChildAt(1) as Spinner
        spinner.setSelection(listOf("metric", "us", "russia", "custom").indexOf(target))
        assertTrue(idleUntil { UnitSystems.get().getId() == target })
        units.pause().stop().destroy()
        val c = weather.current.weather.temperature
        val expected = Math.round(if (target == "us") c * 9 / 5 + 32 else c).toString() + "\u00b0"
        assertTrue(shown(), idleUntil { shown() == expected })
        // The days' lows and highs follow too (only -40 reads alike in both).
        assertTrue(days().zip(daysBefore).all { (a, b) -> a != b })
        // The change alone is saved, on this fresh install as on a later one.
        val options = AppComponents.options()
        fun saved() = JsonHelper.parseJsonObject(File(options.getOptionsPath()).readText())
        assertTrue(idleUntil {
            File(options.getOptionsPath()).exists() && JsonHelper.getString(JsonHelper.getObjectAtPath(saved(), "unitSystem"), "selected") == target
        })

        // A debug build (the host sets the flag from the release switch) shows the debug-only
        // rows; the panel switch shows the HUD's debug panel.
        DebugFlags.isDebug = true
        val debug = Robolectric.buildActivity(DebugSettingsActivity::class.java).setup()
        assertNotNull(rowOf(debug.get(), "minimal_hours_to_fill_screen"))
        (rowOf(debug.get(), "debug_panel") as SwitchCompat).performClick()
        assertTrue(idleUntil { find(hud, "Debug Panel")?.isVisible == true })
        debug.pause().stop().destroy()

        // Both are saved to options.json; with the debug group back at its first-start
        // defaults and the units at the first system again, the start's options load reads the
        // file back.
        assertTrue(idleUntil {
            File(options.getOptionsPath()).exists() &&
                JsonHelper.getString(JsonHelper.getObjectAtPath(saved(), "unitSystem"), "selected") == target &&
                JsonHelper.getBoolean(JsonHelper.getObjectAtPath(saved(), "debug"), "panelVisible")
        })
        DebugOptions.readJson(null)
        UnitSystemOptions.readJson(JsonHelper.parseJsonObject("{\"selected\": \"" + (if (target == "us") "metric" else "us") + "\"}"))
        assertTrue(idleUntil { !DebugOptions.isPanelVisible && UnitSystems.get().getId() != target })
        val loader = OptionsLoader()
        loader.start()
        assertTrue(idleUntil { loader.isFinished })
        assertTrue(DebugOptions.isPanelVisible)
        assertEquals(target, UnitSystems.get().getId())
    }

    private fun rowOf(activity: android.app.Activity, key: String): View? {
        idleUntil { activity.findViewById<View>(android.R.id.list)?.findViewWithTag<View>(key) != null }
        return activity.findViewById<View>(android.R.id.list)?.findViewWithTag(key)
    }

    private fun find(o: DisplayObject, name: String): DisplayObject? =
        if (o.name == name) o else (o as? Container)?.children?.firstNotNullOfOrNull { find(it, name) }

    private fun texts(o: DisplayObject): List<String> =
        (if (o is text.TextField) listOf(o.text) else emptyList()) +
            (if (o is Container) o.children.filter { it.isVisible }.flatMap { texts(it) } else emptyList())
}
