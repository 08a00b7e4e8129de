package subscriptions

import org.junit.Rule
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import components.AppComponents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import ui.LayoutIds
import yo.activity.MainActivity
import yo.app.R
import yo.core.options.AppPreferences
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The subscription screen opens from each caller that runs without an ad: the sale guide, the
 * banner's "no ads" stub, the exit dialog's "Remove ads", the wizard's sale dialog and the exclusive offer. Its plans come
 * from billing, and billing stays unpaid.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class SubscriptionFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun eachCallerOpensThePlansAndAPurchaseUnlocksNothing() {
        // A returning user's 10th launch during a sale: the tour and the prompts before the sale are
        // done, and the config hides the exit dialog's "show again" box, which shows "Remove ads".
        val prefs = AppComponents.preferences()
        prefs.putString("remote_config_values", """{"sale_discount_percent":"40","exit_ad_show_again_checkbox":"false"}""")
        prefs.putLong("launchCount", 10L)
        prefs.putLong("swipe_reminder_timestamp", System.currentTimeMillis())
        for (flag in listOf("time_swipe_learned", "hud_guide_seen", "inspector_guide_seen", "discovery_done",
                "seen_radarButton", "notification_permission_asked", "open_any_landscape_seen")) prefs.putBoolean(flag, true)
        AppPreferences.setLastVersionCode(99999)
        val launch = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = launch.get()
        val fragment = activity.mainFragment()!!
        val started = shadowOf(activity)
        fun opened(ms: Long = 20000): Intent? {
            var intent: Intent? = null
            idleUntil(ms) { intent = intent ?: started.nextStartedActivity; intent != null }
            return intent
        }

        // The tour comes to the sale guide, which opens the plans in sale mode.
        val sale = opened(30000)
        assertEquals(SubscriptionActivity::class.java.name, sale?.component?.className)
        assertTrue(sale!!.getBooleanExtra("saleMode", false))

        // The banner gets no ad; its "no ads" stub opens the plans.
        val stub = activity.findViewById<View>(LayoutIds.AD_STUB)
        assertTrue(idleUntil { stub.visibility == View.VISIBLE && stub.hasOnClickListeners() })
        stub.performClick()
        val intent = opened()!!
        assertEquals(SubscriptionActivity::class.java.name, intent.component?.className)
        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java, intent).setup().get()
        val plans = screen.findViewById<ViewGroup>(R.id.variants)
        assertTrue("plans: ${plans.childCount}", idleUntil { plans.childCount > 0 })
        screen.findViewById<View>(R.id.button).performClick()
        idleUntil(1000) { false }
        assertTrue(YoModel.licenseManager.isFree)
        assertTrue(!YoModel.licenseManager.isNoAdsPurchased)

        // Backing out opens the exit dialog without an ad; its "Remove ads" opens the plans.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val removeAds = ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.remove_ads)
        assertEquals(View.VISIBLE, removeAds.visibility)
        removeAds.performClick()
        assertEquals(SubscriptionActivity::class.java.name, opened()?.component?.className)
        assertTrue(!activity.isFinishing)

        // The menu's purchase entry carries the sale's discount; it shows the wizard's sale dialog,
        // whose button opens the plans.
        fragment.overflowMenuController.show()
        val menu = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Get Full Version -40%", menu.listView.adapter.getItem(1).toString())
        menu.listView.performItemClick(null, 1, 1)
        assertTrue(idleUntil { ShadowDialog.getLatestDialog().let { it != menu && it?.isShowing == true } })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.add_button).performClick()
        assertEquals(SubscriptionActivity::class.java.name, opened()?.component?.className)
        assertTrue(YoModel.licenseManager.isFree)

        // From the 15th launch the tour offers the exclusive plans, ahead of the sale.
        launch.pause().stop().destroy()
        prefs.putLong("launchCount", 15L)
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var exclusive: Intent? = null
        assertTrue(idleUntil(30000) { exclusive = exclusive ?: shadowOf(next).nextStartedActivity; exclusive != null })
        assertEquals(SubscriptionActivity::class.java.name, exclusive?.component?.className)
        assertTrue(!exclusive!!.getBooleanExtra("saleMode", false))
    }
}
