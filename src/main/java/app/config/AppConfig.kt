package app.config

import distribution.Distribution
import distribution.Store

object AppConfig {
    fun isStoreBuild(): Boolean = !Distribution.isTestBuild()

    /** The exclusive offer is sold through the Play store. */
    fun isExclusiveSupported(): Boolean = Distribution.store == Store.GOOGLE_PLAY

    fun isRadarSupported(): Boolean = AppComponents.isRadarAvailable()

    fun getRootDomain(): String = AppComponents.domain()
}
