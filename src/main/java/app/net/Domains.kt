package app.net

object Domains {
    /** The scheme of the app's server urls. */
    fun scheme(): String = "https://"
}
