package oc

import android.app.Activity
import android.content.Context
import app.reporting.AnalyticsService
import app.reporting.CrashlyticsService
import app.reporting.LogAnalyticsService
import app.reporting.LogCrashlyticsService
import geolocation.LocationMonitorBase
import location.AndroidLocationMonitor
import location.GoogleLocationMonitor
import pe.SignInService
import ua.ActivityDelegate
import yo.lib.mp.model.YoRemoteConfig

/**
 * Makes the platform services the host wires in at start: analytics and crash reports (kept in
 * the app's log), the location monitor, the sign-in service and activity delegates (plain: no
 * account service is rebuilt) and the remote config source (none: the config defaults apply).
 */
class GeoTrackerFactory {
    fun createAnalytics(): AnalyticsService = LogAnalyticsService()

    fun createCrashlytics(): CrashlyticsService = LogCrashlyticsService()

    /**
     * The fused location provider where Play services serve it, else Android's own location
     * manager; either serves every location service id.
     */
    fun createLocationMonitor(context: Context, serviceId: String): LocationMonitorBase {
        val google = GoogleLocationMonitor(context)
        return if (google.isAvailable) google else AndroidLocationMonitor(context)
    }

    fun createActivityDelegate(activity: Activity): ActivityDelegate = object : ActivityDelegate {}

    fun createService(): SignInService = object : SignInService {}

    fun createRemoteConfigSource(): YoRemoteConfig.Source? = null
}
