package store

import billinginfo.SkuDetailsInfo

object SkuLookup {
    /** The index of the details of [sku] in [list], or -1. */
    fun indexOf(list: List<SkuDetailsInfo>, sku: String): Int = list.indexOfFirst { it.sku == sku }
}
