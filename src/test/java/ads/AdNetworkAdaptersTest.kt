/*
 * Checks under Robolectric that each ad adapter reports a failed load through its callback when no
 * ad comes back, and that a rewarded ad that never loaded refuses to show. Every callback appends
 * a labelled line to the shared events list. That single list is checked for count, content and
 * order after the main looper has been drained.
 */
package ads

import adcore.AdListener2
import adcore.RewardItem2
import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdNetworkAdaptersTest {
    /**
     * Holds callback results as "<name> <outcome>" strings. JUnit builds a new instance for each
     * test, so the list starts empty every time.
     */
    private val events = mutableListOf<String>()

    private fun listener(name: String) = object : AdListener2() {
        override fun onAdLoaded() { events += "$name loaded" }
        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) { events += "$name failed $errorCode $internalMessage" }
    }

    @Test
    fun aLoadWithNoAdReachesTheFailureCallbackAndLeavesNothingLoaded() {
        val context = RuntimeEnvironment.getApplication()
        val admob = AdMobNetworkAdapter()
        val request = admob.createRequestBuilder().build()

        val banner = admob.createBanner(context)
        banner.setAdListener(listener("banner"))
        banner.setSize(admob.bannerSize)
        banner.setUnitId("unit")
        banner.loadAd(request)

        val interstitial = admob.createInterstitial("unit")
        interstitial.setListener(listener("interstitial"))
        interstitial.load(request)
        // Loading is still in progress right after load(), because the failure is delivered only
        // when the looper runs.
        assertTrue(interstitial.isLoading())

        fun rewardedCallback(name: String) = object : RewardedLoadCallback {
            override fun onRewardedAdLoaded() { events += "$name loaded" }
            override fun onRewardedAdFailedToLoad(errorCode: Int) { events += "$name failed $errorCode" }
        }
        val rewarded = admob.createRewardedAd("unit")
        rewarded.load(request, rewardedCallback("rewarded"))
        // A second rewarded provider, built with 1, whose failure is expected to carry
        // o2.b_2.NO_AD rather than 3.
        val myTargetRewarded = RewardedAdProvider(1)
        myTargetRewarded.load(request, rewardedCallback("myTarget"))

        val appOpen = advertising.AdPlatform.getInstance().createAppOpenAd(context)
        appOpen.loadAd(request, object : ads2.AdController.LoadCallback() {
            override fun onAdLoaded() { events += "appOpen loaded" }
            override fun onAdFailedToLoad(error: Int) { events += "appOpen failed $error" }
        })

        // The Yandex loader is driven through the shared builder names; it passes on code 0.
        val yandexLoader = YandexNativeAdLoader(context, "unit")
            .withNativeAdListener { events += "native loaded" }
            .withAdListener(listener("native"))
            .build()
        yandexLoader.loadAd(request)
        assertTrue(yandexLoader.isLoading())

        // Runs every pending main-looper task, which delivers all the load results.
        shadowOf(Looper.getMainLooper()).idle()
        // Six loads give six failures: banner, interstitial, rewarded, myTarget, appOpen and
        // native; none of them reports loaded.
        assertEquals(6, events.size)
        assertTrue(events.containsAll(listOf("banner failed 3 No fill", "interstitial failed 3 No fill", "rewarded failed 3",
            "myTarget failed ${o2.b_2.NO_AD}", "appOpen failed 3")))
        // The native failure is expected to come last, and its message is checked only by its
        // prefix.
        assertTrue(events.last().startsWith("native failed 0 "))
        // After a failure, no adapter may remain loading or loaded.
        assertFalse(interstitial.isLoading() || interstitial.isLoaded() || rewarded.isLoaded() || myTargetRewarded.isLoaded() ||
            appOpen.isLoaded() || yandexLoader.isLoading())
    }

    @Test
    fun aRewardedAdThatNeverLoadedCannotBeShownAndGrantsNoReward() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val rewarded = AdMobRewardedAd("unit")
        val callback = object : Controller {
            override fun onShowed() { events += "showed" }
            override fun onFailedToShow(errorCode: Int) { events += "failed to show" }
            override fun onReward(reward: RewardItem2) { events += "reward" }
            override fun onDismissed() { events += "dismissed" }
        }
        // showAd on an ad that never loaded must throw IllegalStateException.
        val refused = runCatching { rewarded.showAd(activity, callback) }.exceptionOrNull()
        assertTrue(refused is IllegalStateException)
        shadowOf(Looper.getMainLooper()).idle()
        // Even after the looper has run, no controller callback fired: there was no show, reward,
        // failure or dismiss.
        assertEquals(emptyList<String>(), events)
    }
}
