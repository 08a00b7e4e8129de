/*
 * Wraps an AdMob AdRequest as an AdRequest2 for network-neutral ad code.
 */
package ads

import com.google.android.gms.ads.AdRequest
import adcore.AdRequest2

class AdMobAdRequest(private val adRequest: AdRequest) : AdRequest2 {
    override fun getRequest(): AdRequest = adRequest
}
