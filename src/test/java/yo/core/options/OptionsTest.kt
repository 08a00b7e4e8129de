package yo.core.options

import android.os.Looper
import app.core.Backoff
import app.json.upload.JsonHelper
import components.AppComponents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.task.Task
import rs.core.task.TaskEvent
import yo.lib.mp.model.options.UiOptions
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OptionsTest {
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        check(done())
    }

    private fun load(loader: OptionsLoader) {
        loader.start()
        idleUntil { loader.isFinished }
    }

    @Test
    fun anOptionChangeIsSavedNotifiedAndReadBack() {
        val options = AppComponents.options()
        OptionsManager.create().addChild(UiOptions)
        options.loader?.let(::load)
        var changes = 0
        options.onChange.add { _: Any? -> changes++ }
        var save: Task? = null
        options.onSaveStarted.add { e: TaskEvent -> save = e.target as Task }

        UiOptions.Hud.inspector.isVisible = true
        UiOptions.areLandscapeActionsVisible = true
        idleUntil { save?.isFinished == true }
        assertEquals(1, changes)
        val saved = JsonHelper.parseJsonObject(File(options.getOptionsPath()).readText())
        assertEquals(true, JsonHelper.getBoolean(JsonHelper.getObjectAtPath(saved, "ui/hud/inspector"), "visible"))

        UiOptions.areLandscapeActionsVisible = false
        UiOptions.Hud.inspector.isVisible = false
        options.applyJson(saved)
        assertTrue(UiOptions.areLandscapeActionsVisible)
        assertTrue(UiOptions.Hud.inspector.isVisible)
    }

    @Test
    fun marksAndRemindersReadBackUnderEveryName() {
        UiSchemeController.markSeen("radarButton")
        assertTrue(AppPreferences.isButtonSeen("radarButton"))
        AppPreferences.setButtonSeen("sberPublish")
        assertTrue(UiSchemeController.isShown("sberPublish"))
        assertFalse(UiSchemeController.isFeatureSeen("waterOnPhoto"))

        // Reminders are timed in launches; -1 turns one off.
        AppPreferences.setLaunchCount(10L)
        UiSchemeController.postpone("temperatureNotificationMissing", 2)
        assertEquals(12L, UiSchemeController.getLong("temperatureNotificationMissing"))
        UiSchemeController.setNextTime("sale", -1L)
        assertEquals(-1L, AppPreferences.getLaunchThreshold("sale"))
        UiSchemeController.setCountdown("sale", 4)
        assertEquals(14L, AppPreferences.getLaunchThreshold("sale"))

        assertEquals(listOf(0, 2, 4, 8), (0..9).filter { Backoff.isDue(it) })
    }
}
