/*
 * Builds MainActivity with an intent like a tapped notification's, then sends further intents to
 * the running activity through newIntent. Each intent is MainActivity's explicit intent plus
 * string extras. The first carries a versionCode and must raise an alert whose positive button
 * starts a market link. Once the swipe tutorial guide is current, each card intent must make the
 * guide controller's current guide an instance of the expected class. A url action must then start
 * an ACTION_VIEW for the link it carries. The steps share one guide controller and one queue of
 * started activities, so their order matters.
 */
package app.landscape

import android.app.AlertDialog
import android.content.Intent
import app.guide.AndroidGuideController
import app.tutorial.EggHuntCard
import app.tutorial.LandscapeCard
import app.tutorial.PhotoTip
import app.tutorial.SaleGuide
import app.tutorial.SwipeTutorialGuide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import yo.activity.MainActivity
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import yo.host.YoWindowApplication

/**
 * A tapped notification's intent goes through MainFragment to NotificationIntentHandler: an update prompt
 * (versionCode) when the main screen starts with it, then, with the screen running, a landscape card, the photo tip,
 * the sale card, the egg-hunt card and a link.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class NotificationIntentFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    /**
     * Every extra is a string, and the pairs are put in the order given.
     */
    private fun notification(vararg extras: Pair<String, String>) = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        .apply { for ((k, v) in extras) putExtra(k, v) }

    @Test
    fun eachNotificationGoesToItsPromptCardOrLink() {
        // The controller is kept so that later intents reach this activity instance through
        // newIntent.
        val controller = Robolectric.buildActivity(MainActivity::class.java, notification("versionCode" to "999999")).setup()
        val activity = controller.get()
        // The update prompt: its Update button opens the store page.
        assertTrue(idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        // nextStartedActivity removes the intent from the queue, so the later peek sees only
        // intents started afterwards.
        assertEquals("market://details?id=yo.app", shadowOf(activity).nextStartedActivity.dataString)

        // The window's geoBridge is cast to the guide controller, and the test fails if it is any
        // other type.
        val guides = activity.mainFragment()!!.windowController.geoBridge as AndroidGuideController
        // The card intents are sent only after the swipe tutorial has become the current guide.
        assertTrue(idleUntil { guides.currentGuide is SwipeTutorialGuide })
        val cards = listOf(
            notification("landscape" to "com.yowindow.village") to LandscapeCard::class.java,
            notification(NotificationExtras.EXTRA_ACTION_ID to "fenneRen") to PhotoTip::class.java,
            notification(NotificationExtras.EXTRA_ACTION_ID to "sale") to SaleGuide::class.java,
            notification(NotificationExtras.EXTRA_ACTION_ID to "easterEggHunt") to EggHuntCard::class.java,
        )
        for ((intent, card) in cards) {
            controller.newIntent(intent)
            // The card's class goes into the failure message, so a failing step names its card.
            assertTrue("$card", idleUntil { card.isInstance(guides.currentGuide) })
        }

        controller.newIntent(notification(NotificationExtras.EXTRA_ACTION_ID to "url", "url" to "https://example.org/news"))
        // peek is used here, so waiting does not consume the intent that the next line reads.
        assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW })
        assertEquals("https://example.org/news", shadowOf(activity).nextStartedActivity.dataString)
    }
}
