/*
 * Maps network id strings to ad view factories. AdMob has its own method, and an unknown or
 * differently cased id gives null.
 */
package ads

import ads2.AdViewFactory

class AdNetworkFactory {
    fun createAdMobAdapter(): AdViewFactory {
        return AdMobNetworkAdapter()
    }

    fun createAdapter(networkId: String): AdViewFactory? {
        return when (networkId) {
            "myTarget" -> MyTargetAdFactory()
            "yandex" -> YandexAdProvider()
            else -> null
        }
    }
}
