package server

import app.config.AppComponents

object ServerConfig {
    /** The root domain of the app's servers. */
    fun getDomain(): String = AppComponents.domain()
}
