package ads

/** Makes the ad networks of the app: AdMob as the primary one, the others by id. */
class AppAdvertisingFactory {
    private val networkFactory = AdNetworkFactory()

    fun createPrimary(): AdProvider = networkFactory.createAdMobAdapter()

    /** Null for an unknown network id. */
    fun create(networkId: String): AdProvider? = networkFactory.createAdapter(networkId)
}
