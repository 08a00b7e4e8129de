package pe

import oc.ActivityDelegateFactory
import oc.LandscapeProviderFactory
import yo.host.service.OngoingNotificationManager

/**
 * What the host hands to the platform services at start: the sign-in service, the factories of
 * activity delegates and landscapes, the file provider's authority and the ongoing notification.
 */
object SignInClientFactory {
    private var service: SignInService? = null
    private var activityDelegateFactory: ActivityDelegateFactory? = null
    private var landscapeProviderFactory: LandscapeProviderFactory? = null
    private var fileProviderAuthority: String? = null
    private var ongoingNotificationManager: OngoingNotificationManager? = null

    @JvmStatic
    fun setService(value: SignInService) {
        service = value
    }

    @JvmStatic
    fun setActivityDelegateFactory(value: ActivityDelegateFactory) {
        activityDelegateFactory = value
    }

    @JvmStatic
    fun setLandscapeProviderFactory(value: LandscapeProviderFactory) {
        landscapeProviderFactory = value
    }

    @JvmStatic
    fun setFileProviderAuthority(value: String) {
        fileProviderAuthority = value
    }

    @JvmStatic
    fun setOngoingNotificationManager(value: OngoingNotificationManager) {
        ongoingNotificationManager = value
    }

    /** The platform's map services, which make the radar's map. */
    @JvmStatic
    fun create() = map.MapClient()
}
