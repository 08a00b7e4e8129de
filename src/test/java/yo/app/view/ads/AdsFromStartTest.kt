package yo.app.view.ads

import org.junit.Rule
import yo.dev.StandInServerRule
import android.view.View
import android.widget.Button
import oc.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import ui.LayoutIds
import yo.dev.idleUntil
import com.google.android.gms.ads.AdRequest
import yo.activity.MainActivity
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** Ads as the window and the host start them: each request ends in "no fill", and the exit dialog still lets the user leave. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class AdsFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun everyRequestEndsInNoFillAndTheExitDialogStillLeaves() {
        // The exit ad preloads the native splash from the 5th launch on (remote config's default).
        components.AppComponents.preferences().putLong("launchCount", 5L)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = activity.mainFragment()!!
        assertTrue(idleUntil { fragment.isAppReady })
        var splash: adrequest.AdError? = null
        YoModel.ad.nativeSplashOwner.onLoadFinish.subscribe(object : rs.core.event.EventListener<adrequest.AdError> {
            override fun onEvent(value: adrequest.AdError) { splash = value }
        })
        // The window made the native popup (also the splash's) controller.
        assertTrue(fragment.windowController.getNativePopupAdController() is AndroidSimpleNativePopupAdController)
        // The exit ad preloads the native splash two seconds after the window opens; every provider answers no fill.
        assertTrue(idleUntil { splash != null })
        assertEquals(AdRequest.ERROR_CODE_NO_FILL, splash!!.errorCode)

        // The banner got no ad: its slot shows the "no ads" stub.
        assertEquals(View.VISIBLE, activity.findViewById<View>(LayoutIds.AD_STUB).visibility)
        val appOpen = checkNotNull(AppHost.appOpenAdOwnerFactory.value.loadTask)
        assertTrue(idleUntil { appOpen.isFinished })
        // The stand-in's no fill, not the task's timeout.
        assertEquals("error", (appOpen.error as rs.core.RsError).id)
        assertFalse(YoModel.ad.nativeSplashOwner.isLoaded)
        assertFalse(YoModel.ad.nativeSplashOwner.isLoading)

        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(activity.isFinishing)
        dialog.findViewById<Button>(R.id.tap_again_to_exit).performClick()
        assertTrue(activity.isFinishing)
    }
}
