package app.landscape

import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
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

/** A notification's intent handed to the main screen is routed by its handler: a newer version asks for the update. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class NotificationIntentFromStartTest {
    private var server: StandInServer? = null

    @Before
    fun setUp() {
        server = StandInServer.start()
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    @Test
    fun aNotificationForANewerVersionAsksForTheUpdate() {
        val fragment = Robolectric.buildActivity(MainActivity::class.java).setup().get().mainFragment()!!
        val end = System.currentTimeMillis() + 15000
        while (!fragment.isAppReady && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        val intent = Intent().putExtra(NotificationExtras.EXTRA_ACTION_ID, "update").putExtra("versionCode", "100000000")
        fragment.onNewIntent(intent)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(dialog)
        assertEquals(app.localization.Localizer.translate("You need to update YoWindow"), shadowOf(dialog).message.toString())
    }
}
