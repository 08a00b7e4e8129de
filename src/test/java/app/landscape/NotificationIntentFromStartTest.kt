package app.landscape

import org.junit.Rule
import yo.dev.StandInServerRule
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.standin.StandInServer
import yo.activity.MainActivity
import yo.dev.idleUntil
import yo.host.YoWindowApplication

/** J39: a notification's intent with a link action opens the main screen, which, once its window is ready, opens the link. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class NotificationIntentFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun aLinkNotificationOpensItsLinkOverTheMainScreen() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(NotificationExtras.EXTRA_ACTION_ID, "url").putExtra("url", "https://example.org/news")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW })
        assertEquals("https://example.org/news", shadowOf(activity).nextStartedActivity.dataString)
    }
}
