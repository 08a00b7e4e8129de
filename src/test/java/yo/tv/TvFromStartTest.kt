package yo.tv

import org.junit.Rule
import yo.dev.StandInServerRule
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import app.location.LocationIdHolder
import app.location.LocationInfoLoadTask
import app.location.LocationSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import rs.core.file.runToEnd
import server.standin.StandInServer
import tvwindow.TvLandscapeWindow
import yo.dev.idleUntil
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** The TV activity opens the TV screen over the home's landscape; the remote's keys work it, and a VIEW intent shows its place. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w960dp-h540dp-land-television")
class TvFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theTvShowsHomeAsksForTheLocationAndTakesTheRemotesKeys() {
        // An earlier run found the device's place by its ip (Oxford, which the load always stores).
        YoModel.locationManager.ipLocation = LocationIdHolder().apply { locationId = "gn:2640729" }
        val controller = Robolectric.buildActivity(TvActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.supportFragmentManager.fragments.single() as TvRootFragment
        assertTrue(idleUntil { root.isContentShown })
        val win = TvFragment.getWindowOf(root.tvFragment()!!)
        val landscape = win.controller!!.landscapeController!!.nest.landscape
        assertEquals(YoModel.landscapeManager.defaultLandscapeId, landscape.info!!.id)

        // No home is set at first start: the place found for the device is offered.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Is this your location?", org.robolectric.Shadows.shadowOf(dialog).message.toString())
        assertTrue(!YoModel.locationManager.isHomeSet())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { YoModel.locationManager.isHomeSet() })
        assertEquals("gn:2640729", YoModel.locationManager.fixedHomeId)

        // Center opens the player; Back returns the landscape's time to now.
        val screen = win.glView2.mainScreen
        // Keys count once the screen's input is ready: Center is pressed until the player opens.
        assertTrue(idleUntil { press(win, KeyEvent.KEYCODE_DPAD_CENTER); screen.playerView.displayState().value == 1f })
        win.glThreadController.post { win.liveController.setInstantLocalTimeMs(win.liveController.moment.getTimeMs() - 3 * 3600_000L) }
        assertTrue(idleUntil { !win.liveController.moment.isLive() })
        press(win, KeyEvent.KEYCODE_BACK)
        assertTrue(idleUntil { win.liveController.moment.isLive() })
        assertTrue(!activity.isFinishing)

        // A VIEW intent shows its place: a stored one (Paris), and one whose info is loaded first (Tokyo).
        assertTrue(LocationInfoLoadTask(LocationSpec("gn:1000002")).runToEnd().isSuccess)
        for ((geonameId, name) in listOf("1000002" to "Paris", "1850147" to "Tokyo")) {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("{\"geoname_id\":\"$geonameId\"}")))
            assertTrue(idleUntil(60000) { win.gameView.location().getCurrentInfo()?.getName() == name })
        }

        // Made again from its saved state (as after a change of configuration), the TV screen shows again.
        controller.recreate()
        val again = controller.get().supportFragmentManager.fragments.single() as TvRootFragment
        assertTrue(idleUntil { again.isContentShown })
    }

    private fun press(win: TvLandscapeWindow, keyCode: Int) {
        val now = SystemClock.uptimeMillis()
        win.glView2.mainView.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0))
    }
}
