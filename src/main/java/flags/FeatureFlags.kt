package flags

/** The home location feature. */
object FeatureFlags {
    fun isEnabled(): Boolean = true
}
