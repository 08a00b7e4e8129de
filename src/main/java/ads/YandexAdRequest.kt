/*
 * Wraps a built Yandex AdRequest as AdRequest2, and getAdRequest returns it unchanged.
 */
package ads

import com.yandex.mobile.ads.common.AdRequest
import adcore.AdRequest2

internal class YandexAdRequest(private val native: AdRequest): AdRequest2 {
    override fun getAdRequest(): AdRequest {
        return native;
    }
}
