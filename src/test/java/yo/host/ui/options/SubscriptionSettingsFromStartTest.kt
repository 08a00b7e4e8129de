package yo.host.ui.options

import org.junit.Rule
import yo.dev.StandInServerRule
import android.view.View
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.standin.StandInServer
import yo.app.R
import yo.dev.idleUntil
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The subscription settings screen, opened before the host has loaded, waits for it through
 * the app's readiness check and shows the unpaid state: no purchase, so no cancel or restore of
 * one, and the plans to subscribe to, with "change plan" off until another plan is picked.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class SubscriptionSettingsFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun withoutAPurchaseTheScreenShowsThePlansAndNoPurchaseToCancelOrRestore() {
        val screen = Robolectric.buildActivity(SubscriptionSettingsActivity::class.java).setup().get()
        assertTrue(idleUntil { screen.isReady() })
        assertEquals(null, YoModel.billingModel.purchase)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.subscription_cancelled_section).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.cancel_subscription_button).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.restore_subscription_button).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.subscription_plan_section).visibility)
        val plans = screen.findViewById<ListView>(R.id.plan_list)
        assertTrue(idleUntil { plans.adapter.count == 2 })
        assertTrue(!screen.findViewById<View>(R.id.update_subscription_button).isEnabled)
    }
}
