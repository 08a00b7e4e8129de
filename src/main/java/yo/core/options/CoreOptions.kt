package yo.core.options

import components.AppComponents

/** One-time upgrade marks and the home location choice, in the app preferences. */
object CoreOptions {
    private val prefs
        get() = AppComponents.preferences()

    /** The version code saved by the last run, -1 on the first run. */
    fun versionCode(): Int = AppPreferences.lastVersionCode

    fun isDigestsUpgraded(): Boolean = prefs.getFlag("digests_upgraded")

    fun setDigestsUpgraded(value: Boolean) = prefs.putBoolean("digests_upgraded", value)

    fun isRegionsUpgraded(): Boolean = prefs.getFlag("regions_upgraded")

    fun setRegionsUpgraded(value: Boolean) = prefs.putBoolean("regions_upgraded", value)

    /** Whether the home location shows its main info; null when the user has not chosen. */
    fun getHomeOption(): Boolean? = if (prefs.get("home_option") == null) null else prefs.getFlag("home_option")
}
