/*
 * Android helpers for the model. They provide the remote-config defaults locator used by the
 * startup load and build the HTTP client that initNetworking hands to DownloadClient. They also
 * open the store rating page, falling back to a web listing.
 */
package yo.lib.mp.model

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import app.download.DownloadClient
import app.download.OkHttpClientFactory
import app.preferences.XmlLocator
import app.preferences.XmlResourceLocator
import app.reporting.Crashlytics as ErrorReporter
import geometry.ContextProvider
import okhttp3.OkHttpClient
import yo.lib.mp.model.mp.R

object YoModelHelper {
    val remoteConfigDefaultsXmlLocator: XmlLocator =
        XmlResourceLocator(ContextProvider.instance.context, R.xml.remote_config_defaults)


    private fun buildOkHttpClient(): OkHttpClient {
        // On API 21 or lower, a missing INTERNET permission is reported as a non-fatal exception;
        // PERMISSION_GRANTED is 0, and the client is built regardless.
        if (Build.VERSION.SDK_INT <= 21 && ContextCompat.checkSelfPermission(
                ContextProvider.instance.applicationContext,
                "android.permission.INTERNET"
            ) != 0
        ) {
            ErrorReporter.instance
                .recordException(IllegalStateException("Internet permission missing"))
        }
        val builder = OkHttpClientFactory.createBuilder(false)
        return builder.build()
    }

    @JvmStatic
    fun openStoreRatePage(activity: Activity) {
        val url = StoreUtil.getProductRatePageUrl()
        val marketIntent = Intent(Intent.ACTION_VIEW)
        marketIntent.setData(Uri.parse(url))
        // If no activity can handle the store URL, the same view action is retried with a web
        // listing URL.
        try {
            activity.startActivity(marketIntent)
        } catch (e: ActivityNotFoundException) {
            val apkIntent = Intent(Intent.ACTION_VIEW)
            apkIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"))
            activity.startActivity(apkIntent)
        }
    }

    /**
     * Called from LoadTask.doFinish once loading completes, so downloads use this client from then
     * on.
     */
    fun initNetworking() {
        val client = buildOkHttpClient()
        DownloadClient.setClient(client)
    }
}
