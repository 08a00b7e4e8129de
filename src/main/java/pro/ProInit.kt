package pro

import rs.core.info
import yo.lib.mp.model.YoModel

/** Set up once a window's stage is made: logs whether the paid features are unlocked. */
object ProInit {
    fun initialize() {
        info("ProInit, free=" + YoModel.licenseManager.isFree)
    }
}
