package app.guide

import org.junit.Rule
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import server.standin.StandInServer
import yo.activity.MainActivity
import yo.host.YoWindowApplication
import java.time.Duration

/** The launch prompts on the started main screen: the temperature-notification and notification-permission prompts follow their rules; five stars ask the store for a review. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class LaunchPromptFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    private fun idle(ms: Long) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    @Test
    fun theNotificationPromptShowsOnlyWithoutNotificationsAndFiveStarsGoToTheStore() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = activity.mainFragment()!!
        val end = System.currentTimeMillis() + 15000
        while (!fragment.isAppReady && System.currentTimeMillis() < end) idle(50)
        val guides = fragment.windowController.geoBridge as AndroidGuideController
        // The guide chain asks for the welcome prompts when a guide finishes; the test asks directly.
        val welcome = AndroidGuideController::class.java.getDeclaredMethod("showWelcomeGuide2").apply { isAccessible = true }
        val showWelcomeGuide2 = { welcome.invoke(guides) as Boolean }
        val reminder = AndroidGuideController::class.java.getDeclaredMethod("showSaleReminder").apply { isAccessible = true }
        val showSaleReminder = { reminder.invoke(guides) as Boolean }
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))

        notifications.setNotificationsEnabled(true)
        repeat(4) { assertFalse(showWelcomeGuide2()) }
        // One reminder a launch: the ocean update card outranks the others and is the one started.
        assertTrue(showSaleReminder())
        assertTrue("${guides.currentGuide}", guides.currentGuide is app.tutorial.LandscapeCard)
        assertFalse(TemperatureNotificationPrompt.shouldShowReminder())
        notifications.setNotificationsEnabled(false)
        assertTrue(TemperatureNotificationPrompt.shouldShowReminder())
        assertTrue(showSaleReminder())
        assertTrue("${guides.currentGuide}", guides.currentGuide is app.tutorial.LandscapeCard)
        // The prompt comes back on launch counts that are powers of two: within a few launches.
        var shown = false
        repeat(4) { if (!shown) shown = showWelcomeGuide2() }
        assertTrue(shown)
        assertTrue("${guides.currentGuide}", guides.currentGuide is NotificationPermissionPrompt)

        // Rate the app: five stars go on to the in-app review; the review can't be had here, so the store's rate page opens.
        fragment.fiveStarDialogController.show()
        idle(50)
        val stars = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        shadowOf(stars).clickOnItem(4)
        assertTrue(idleUntil { fragment.fiveStarDialogController.rating == 5 && shadowOf(activity).peekNextStartedActivity() != null })
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store?.action)
    }
}
