package subscriptions

import org.junit.Rule
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.standin.StandInServer
import ui.LayoutIds
import yo.activity.MainActivity
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import java.time.Duration

/** The banner's "no ads" stub opens the subscription screen; its plans come from billing, and billing stays unpaid. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class SubscriptionFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    private fun idle(ms: Long) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    @Test
    fun theNoAdsStubOpensThePlansAndAPurchaseUnlocksNothing() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = activity.mainFragment()!!
        val end = System.currentTimeMillis() + 15000
        while (!fragment.isAppReady && System.currentTimeMillis() < end) idle(50)
        for (i in 0 until 10) idle(100)

        activity.findViewById<View>(LayoutIds.AD_STUB).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SubscriptionActivity::class.java.name, intent.component?.className)

        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java, intent).setup().get()
        val plans = screen.findViewById<ViewGroup>(R.id.variants)
        assertTrue("plans: ${plans.childCount}", idleUntil { plans.childCount > 0 })
        screen.findViewById<View>(R.id.button).performClick()
        for (i in 0 until 10) idle(100)
        assertTrue(YoModel.licenseManager.isFree)
        assertTrue(!YoModel.licenseManager.isNoAdsPurchased)
    }
}
