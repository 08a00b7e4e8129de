package settings

object AppFlags {
    val instance: AppFlags
        get() = this

    var notificationsEnabled = true

    /** The last cover event, kept for crash reports. */
    var lastCoverEvent: String? = null
}
