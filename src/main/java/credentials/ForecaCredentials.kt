package credentials

/**
 * The account that the radar tile service signs in with. The program holds no account of its
 * own: it is given on the command line of the run, as the system properties "radar.login" and
 * "radar.password"; without them the radar gets no sign-in.
 */
object ForecaCredentials {
    fun login(): String? = System.getProperty("radar.login")

    fun password(): String? = System.getProperty("radar.password")
}
