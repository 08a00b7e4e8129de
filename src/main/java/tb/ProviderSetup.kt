package tb

/**
 * The authority of the alarm clock's content provider; the alarm clock builds its content URIs
 * from it.
 */
object ProviderSetup {
    var authority: String = "yo.free.deskclock.provider"
        private set

    @JvmStatic
    fun setAuthority(value: String) {
        authority = value
    }
}
