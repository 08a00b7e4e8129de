/*
 * Swaps YoRemoteConfig's defaults for a provider list that repeats one id and also names the
 * unknown id "other". It builds a config with no source and checks that ruProviders keeps the
 * known ids in listed order, each once. The old defaults are restored in finally because the
 * defaults field is shared by every test in the process.
 */
package yo.lib.mp.model

import ads.MyTargetAdFactory
import ads.YandexAdProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YoAdvertisingTest {
    @Test
    fun theRussianNetworksComeInTheConfiguredOrderEachOnce() {
        val defaults = YoRemoteConfig.defaults
        YoRemoteConfig.defaults = mapOf("ru_ad_providers" to "yandex, myTarget, yandex, other")
        try {
            YoModel.remoteConfig = YoRemoteConfig(null)
            val ad = YoAdvertising()
            ad.yandexAdvertising = YandexAdProvider()
            ad.myTargetAdvertising = MyTargetAdFactory()
            assertEquals(listOf("yandex", "myTarget"), ad.ruProviders.map { it.id })
        } finally {
            YoRemoteConfig.defaults = defaults
        }
    }
}
