package yo.lib.mp.model

import distribution.Store

/** Links to the app's page in the store the build was distributed through. */
object StoreUtil {
    fun getProductRatePageUrl(): String = when (cc.AppComponents.store) {
        Store.HUAWEI -> "appmarket://details?id=yo.app"
        Store.RUSTORE -> "rustore://apps.rustore.ru/app/yo.app"
        Store.AMAZON -> "amzn://apps/android?p=yo.app"
        else -> "market://details?id=yo.app"
    }
}
