package config

/** The radar server and the account that the radar screen was opened with. */
object RadarSettings {
    var baseUrl: String? = null
        private set
    var login: String? = null
        private set
    var password: String? = null
        private set

    fun configure(baseUrl: String, networkId: String, contentProviderId: String) {
        this.baseUrl = baseUrl
        login = networkId
        password = contentProviderId
    }
}
