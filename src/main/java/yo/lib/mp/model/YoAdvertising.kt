/*
 * Chooses which ad providers serve ads and translates ad unit ids from one network to another.
 * Remote config, the licence manager's account estimates and the selected location decide whether
 * the providers from ruProviders are used alone, placed after the main advertising provider, or
 * left out. composeAdProviderQueue calls enable() on every provider in the queue it returns.
 * resolveUnitId takes an id named by one of the admob constants and returns that unit's id for the
 * given network, using mapYandexBlockId for "yandex" and networkToUnitMap for other networks.
 * myTargetAdvertising and yandexAdvertising must be assigned before ruProviders is first read.
 */
package yo.lib.mp.model

import ads.AdProvider
import ads.ConsentController
import app.AppComponents
import distribution.Store
import app.location.LocationInfoCache as LocationStore
import app.reporting.Crashlytics as ErrorReporter
import app.localization.Localizer
import yo.lib.mp.model.ad.InterstitialOwner
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.ad.RewardedVideoOwner
import yo.lib.mp.model.ad.YoAdvertisingAccess

class YoAdvertising {

    /**
     * When this is null, canRequestAds and personizedAdsAllowed both default to true, and
     * requestConsentController throws IllegalStateException.
     */
    var consentController: ConsentController? = null
    /**
     * Only initToUseRussianNetwork writes this flag, so it stays false until that method runs.
     */
    var toUseRussianNetwork = false
        private set

    /**
     * No code here assigns these lateinit owners, so reading one before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var interstitialOwner: InterstitialOwner

    lateinit var rewardedVideoOwner: RewardedVideoOwner

    lateinit var nativeSplashOwner: NativeSplashAdOwner

    var yandexAdvertising: AdProvider? = null

    var myTargetAdvertising: AdProvider? = null

    // Providers in the order given by the remote config list; unknown names are skipped
    val ruProviders: Array<AdProvider> by lazy {
        // A missing config value becomes "", and splitting "" gives a single blank name that
        // matches nothing, so the array is then empty.
        val providerOrder = YoModel.remoteConfig.getString("ru_ad_providers") ?: ""

        // Both providers must be non-null the first time this lazy value is read. If one is null,
        // the exception is not cached and the next read tries again.
        val allProviders = mutableMapOf(
            "myTarget" to requireNotNull(myTargetAdvertising),
            "yandex" to requireNotNull(yandexAdvertising)
        )

        // Each matched name is removed from the map, so a repeated name is skipped. For example,
        // "yandex, myTarget, yandex" becomes [yandex, myTarget].
        providerOrder.split(",")
            .mapNotNull { allProviders.remove(it.trim()) }
            .toTypedArray()
    }

    fun requestConsentController(): ConsentController {
        return checkNotNull(consentController)
    }

    val canRequestAds: Boolean
        get() {
            return consentController?.canRequestAds() ?: true
    }

    val personizedAdsAllowed: Boolean
        get() {
            return consentController?.isPersonalizedAdsAllowed() ?: true
        }

    /**
     * A missing user origin is only reported. The flag is still computed from whatever estimate
     * the licence manager holds at that moment.
     */
    fun initToUseRussianNetwork() {
        if (!YoModel.licenseManager.wasUserOriginDetected) {
            ErrorReporter.logException(IllegalStateException("user origin is not detected yet"))
        }
        // && binds tighter than ||, so a test build always turns the flag on. Otherwise all three
        // of the other checks must hold: the store is not HUAWEI, the account is estimated as
        // Russian, and "ru_ads" is true.
        toUseRussianNetwork = AppComponents.distribution.isTestBuild() ||
                AppComponents.uiScheme != Store.HUAWEI
                        && YoModel.licenseManager.isRussiaAccountEstimation
                        && YoModel.remoteConfig.getBoolean("ru_ads")
    }

    fun composeAdProviderQueue(): Array<AdProvider> {
        val location = LocationStore.getLocationInfo(YoModel.locationManager.resolveId(YoModel.locationManager.getSelectedId()))
        val language = Localizer.languageCode(Localizer.locale())
        val isRestricted = location.isRestricted

        // ruProviders is read before the branch, so its lazy setup (and its non-null checks) runs
        // even when a restricted location discards the result.
        var providers = ruProviders
        when {
            // The branches are tested in order, so a restricted location overrides the
            // russian-network flag and gets only primaryAdvertising.
            isRestricted -> {
                providers = arrayOf(requireNotNull(YoAdvertisingAccess.primaryAdvertising))
            }
            // This branch reads the flag through YoModel.ad, not through this instance. If the
            // configured list is empty, the queue falls back to the main advertising provider
            // alone.
            YoModel.ad.toUseRussianNetwork -> {
                if (providers.isEmpty()) {
                    ErrorReporter.logException(IllegalStateException("ruProviders is empty"))
                    providers = arrayOf(requireNotNull(YoAdvertisingAccess.advertising))
                }
            }
            // For example, abroad with ruProviders [myTarget, yandex] gives [advertising,
            // myTarget, yandex].
            location.isAbroad || YoModel.licenseManager.isBelarusAccountEstimation || language == "ru" -> {
                // main advertising first, then the russian providers
                providers = arrayOf(requireNotNull(YoAdvertisingAccess.advertising))
                    .toMutableList()
                    .apply { addAll(providers) }
                    .toTypedArray()
            }
            else -> {
                providers = arrayOf(requireNotNull(YoAdvertisingAccess.advertising))
            }
        }

        providers.forEach {
            it.enable()
        }

        return providers
    }

    /**
     * For "yandex" the lookup returns from this block and never reaches the per-network map below.
     */
    fun resolveUnitId(networkId: String, admobBlockId: String): String {
        if (networkId == "yandex") {
            if (IS_TESTING) {
                // In test mode the admob id must have an entry in admobUnitIdToTestIdMap, or
                // requireNotNull throws. A test id without a yandex mapping falls through to the
                // production mapping below.
                val testId = mapYandexBlockId(requireNotNull(admobUnitIdToTestIdMap[admobBlockId]))
                if (testId != null) {
                    return testId
                }
            }
            // Ids that mapYandexBlockId does not handle, such as the interstitial ids, make this
            // throw IllegalArgumentException.
            return requireNotNull(mapYandexBlockId(admobBlockId))
        }
        // Networks without an entry here (anything except "huawei" and "myTarget") get the admob
        // id back unchanged.
        val networkToUnitIdMap = networkToUnitMap[networkId]
        if (IS_TESTING) {
            val testId = requireNotNull(admobUnitIdToTestIdMap[admobBlockId])
            if (networkToUnitIdMap == null) return testId
            if (networkId == "yandex") {
                val yandexTestId = mapYandexBlockId(testId)
                if (yandexTestId != null) return yandexTestId
            }
            // A test id missing from this network's map falls through to the production lookup.
            val testUnitId = networkToUnitIdMap[testId]
            if (testUnitId != null) return testUnitId
        }
        if (networkToUnitIdMap == null) return admobBlockId
        // A listed network that lacks the unit throws IllegalStateException. For example, "huawei"
        // with ADMOB_NATIVE_LOCATION_SEARCH_ID has no entry in the huawei map.
        return checkNotNull(networkToUnitIdMap[admobBlockId]) {
            "Unit not found, admobBannerId=$admobBlockId, networkId=$networkId"
        }
    }

    /**
     * Test ids map to fixed demo names, and production ids are read from remote config with
     * requireString. Any other id returns null.
     */
    fun mapYandexBlockId(admobBlockId: String): String? {
        if (admobBlockId == ADMOB_TEST_BANNER_ID)
            return "demo-banner-yandex"
        if (admobBlockId == ADMOB_TEST_REWARDED_ID)
            return "demo-rewarded-yandex"
        if (admobBlockId == ADMOB_TEST_NATIVE_ID)
            return "demo-native-content-yandex"
        if (admobBlockId == ADMOB_BANNER_ID)
            return YoModel.remoteConfig.requireString("yandex_banner_id")
        if (admobBlockId == ADMOB_LANDSCAPE_REWARDED_VIDEO_ID)
            return YoModel.remoteConfig.requireString("yandex_rewarded_video_id")
        if (admobBlockId == ADMOB_BANNER_RADAR_ID)
            return YoModel.remoteConfig.requireString("yandex_banner_radar_id")
        if (admobBlockId == ADMOB_EXIT_NATIVE_ID)
            return YoModel.remoteConfig.requireString("yandex_native_popup_id")
        return null
    }

    companion object {
        const val ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID"

        /**
         * As a const false, the test-id branches in resolveUnitId are skipped.
         */
        const val IS_TESTING = false
        const val ADMOB_TEST_APP_OPEN_ID = "ca-app-pub-3940256099942544/3419835294"
        const val ADMOB_APP_OPEN_ID = "YOUR_ADMOB_APP_OPEN_ID"
        const val ADMOB_TEST_BANNER_ID = "ca-app-pub-3940256099942544/6300978111"
        const val ADMOB_BANNER_ID = "YOUR_ADMOB_BANNER_ID"
        const val ADMOB_TEST_NATIVE_ID = "ca-app-pub-3940256099942544/2247696110"
        const val ADMOB_TEST_INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712"
        const val ADMOB_POST_SPLASH_INTERSTITIAL_ID = "YOUR_ADMOB_POST_SPLASH_INTERSTITIAL_ID"
        const val ADMOB_INTERSTITIAL_ID = "YOUR_ADMOB_INTERSTITIAL_ID"
        const val ADMOB_TEST_REWARDED_ID = "ca-app-pub-3940256099942544/5224354917"
        const val ADMOB_LANDSCAPE_REWARDED_VIDEO_ID = "YOUR_ADMOB_LANDSCAPE_REWARDED_VIDEO_ID"
        const val ADMOB_BANNER_RADAR_ID = "YOUR_ADMOB_BANNER_RADAR_ID"
        const val ADMOB_EXIT_NATIVE_ID = "YOUR_ADMOB_EXIT_NATIVE_ID"
        const val ADMOB_NATIVE_LOCATION_SEARCH_ID = "YOUR_ADMOB_NATIVE_LOCATION_SEARCH_ID"

        const val HUAWEI_TEST_BANNER_ID = "testw6vs28auh3"
        const val HUAWEI_BANNER_ID = "YOUR_HUAWEI_BANNER_ID"
        const val HUAWEI_TEST_NATIVE_ID = "testy63txaom86"
        const val HUAWEI_TEST_INTERSTITIAL_ID = "testb4znbuh3n2"
        const val HUAWEI_INTERSTITIAL_ID = "YOUR_HUAWEI_INTERSTITIAL_ID"
        const val HUAWEI_TEST_REWARDED_ID = "testx9dtjwj8hp"
        const val HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID = "YOUR_HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID"
        const val HUAWEI_EXIT_NATIVE_ID = "YOUR_HUAWEI_EXIT_NATIVE_ID"

        const val MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID = 794557
        const val MY_TARGET_BANNER_SLOT_ID = 380512
        const val MY_TARGET_BANNER_SLOT_ID_1 = 380512
        const val MY_TARGET_BANNER_SLOT_ID_2 = 491112

        const val MY_TARGET_NATIVE_SLOT_ID = 389931
        const val MY_TARGET_NATIVE_SLOT_ID_1 = 389931
        const val MY_TARGET_NATIVE_SLOT_ID_2 = 492817

        const val MY_TARGET_REWARDED_SLOT_ID = 389934
        const val MY_TARGET_TEST_NATIVE_SLOT_ID = 6590
        const val MY_TARGET_TEST_REWARDED_SLOT_ID = 45101

        const val MY_TARGET_NATIVE_LOCATION_SEARCH_ID = 492817
        const val MY_TARGET_RADAR_BANNER_SLOT_ID = 491112

        /**
         * This map is keyed by network id, then by admob unit id. A unit missing from a listed
         * network's map makes resolveUnitId throw instead of falling back.
         */
        private val networkToUnitMap: Map<String, Map<String, String>> = mapOf(
            "huawei" to mapOf(
                ADMOB_BANNER_ID to HUAWEI_BANNER_ID,
                ADMOB_BANNER_RADAR_ID to HUAWEI_BANNER_ID,
                ADMOB_INTERSTITIAL_ID to HUAWEI_INTERSTITIAL_ID,
                ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID,
                ADMOB_EXIT_NATIVE_ID to HUAWEI_EXIT_NATIVE_ID,

                ADMOB_TEST_BANNER_ID to HUAWEI_TEST_BANNER_ID,
                ADMOB_TEST_INTERSTITIAL_ID to HUAWEI_TEST_INTERSTITIAL_ID,
                ADMOB_TEST_REWARDED_ID to HUAWEI_TEST_REWARDED_ID,
                ADMOB_TEST_NATIVE_ID to HUAWEI_TEST_NATIVE_ID
            ),
            "myTarget" to mapOf(
                ADMOB_BANNER_ID to MY_TARGET_BANNER_SLOT_ID.toString(),
                ADMOB_BANNER_RADAR_ID to MY_TARGET_RADAR_BANNER_SLOT_ID.toString(),
                ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to MY_TARGET_REWARDED_SLOT_ID.toString(),
                ADMOB_EXIT_NATIVE_ID to MY_TARGET_NATIVE_SLOT_ID.toString(),
                ADMOB_NATIVE_LOCATION_SEARCH_ID to MY_TARGET_NATIVE_LOCATION_SEARCH_ID.toString(),

                ADMOB_TEST_BANNER_ID to MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID.toString(),
                ADMOB_TEST_REWARDED_ID to MY_TARGET_TEST_REWARDED_SLOT_ID.toString(),
                ADMOB_TEST_NATIVE_ID to MY_TARGET_TEST_NATIVE_SLOT_ID.toString()
            )
        )

        /**
         * Several production ids share one test id, and every id passed to resolveUnitId in test
         * mode needs an entry here.
         */
        val admobUnitIdToTestIdMap = mapOf(
            // banners
            ADMOB_BANNER_ID to ADMOB_TEST_BANNER_ID,
            ADMOB_BANNER_RADAR_ID to ADMOB_TEST_BANNER_ID,

            // interstitials
            ADMOB_INTERSTITIAL_ID to ADMOB_TEST_INTERSTITIAL_ID,
            ADMOB_POST_SPLASH_INTERSTITIAL_ID to ADMOB_TEST_INTERSTITIAL_ID,

            // app open
            ADMOB_APP_OPEN_ID to ADMOB_TEST_APP_OPEN_ID,

            // rewarded
            ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to ADMOB_TEST_REWARDED_ID,

            // native
            ADMOB_EXIT_NATIVE_ID to ADMOB_TEST_NATIVE_ID,
            ADMOB_NATIVE_LOCATION_SEARCH_ID to ADMOB_TEST_NATIVE_ID,
        )
    }
}
