/*
 * Banner ad base for one network; subclasses build the displayed View.
 */
package ads2

import android.view.View
import ads.BannerAd

abstract class NetworkAdapter(networkId: String) : BannerAd(networkId) {

    abstract fun createView(): View
}
