package rs.lib.mp.ad

import rs.core.RsError

/** An ad load that failed, with the network's error code. */
class AdLoadError(private val code: Int) : RsError("adLoadError", "Ad load failed, code=$code") {
    fun getCode(): Int = code
}
