/*
 * Typed getters and setters over the key-value store returned by AppComponents.preferences(), with
 * a fixed string key for each setting. Every getter reads the store again on each access, so
 * nothing is cached in this object. Activity-stop, app-destroy, app-pause and files-purge times
 * are written as strings through TimeUtils.formatTimestamp and read back through parseTimestamp.
 * Other times, such as the GMT checks, the sale time and the swipe reminder time, are stored as
 * raw longs, so a reader must use the same form as its writer. A launch-based reminder scheme
 * builds its counter and delay keys from a name the caller supplies.
 */
package yo.core.options

import components.AppComponents
import geometry.DebugFlags
import settings.readString
import app.time.TimeUtils

/**
 * The key strings are what gets persisted. Renaming one, including camelCase keys such as
 * launchCount and appDestroyTimestamp, loses the value already stored under the old name.
 */
object AppPreferences {
    /**
     * Длительность в миллисекундах, зависит от флагов DebugFlags
     */
    @JvmField
    val cacheDuration = when {
        // Evaluated once, when the object is first initialised. Debug is checked before test, so
        // with both flags set the debug value wins: 10000 ms is 10 seconds, 86400000 ms is 24
        // hours and 2592000000 ms is 30 days.
        DebugFlags.isDebug -> 10000L
        DebugFlags.isTest -> 86400000L
        else -> 2592000000L
    }

    val isNewLandscapesNotificationPending
        @JvmStatic get() = AppComponents.preferences().getFlag("new_landscapes_notification_pending")

    fun setActivitySessionCount(value: Long) {
        AppComponents.preferences().putLong("activity_session_count", value)
    }

    fun setActivityStopTimestamp(value: Long) {
        // Kept as a formatted string rather than a long, so activityStopTimestamp must read it
        // back through parseTimestamp.
        putString("activity_stop_timestamp", TimeUtils.formatTimestamp(value))
    }

    fun setAppDestroyTimestamp(value: Long) {
        putString("appDestroyTimestamp", TimeUtils.formatTimestamp(value))
    }

    fun setAppPauseTimestamp(value: Long) {
        putString("app_pause_timestamp", TimeUtils.formatTimestamp(value))
    }

    fun setLandscapeMovedToStorage(value: Boolean) {
        putBoolean("landscape_moved_to_storage", value)
    }

    fun putBoolean(key: String, value: Boolean) {
        AppComponents.preferences().putBoolean(key, value)
    }

    fun setClientId(value: String?) {
        putString("clientId", value)
    }

    fun setFixAerisStationPrefixesMigrated(value: Boolean) {
        putBoolean("fix_aeris_station_prefixes_migrated_2", value)
    }

    fun setLastBannerProviders(value: String?) {
        putString("last_banner_providers", value)
    }

    fun setLastGoodBannerProviderId(value: String?) {
        putString("last_good_banner_provider_id", value)
    }

    fun setLastGoodNativeProviderId(value: String?) {
        putString("last_good_native_provider_id", value)
    }

    fun setLastGoodRewardedProviderId(value: String?) {
        putString("last_good_rewarded_provider_id", value)
    }

    fun setLastNativeProviders(value: String?) {
        putString("last_native_providers", value)
    }

    fun setLastRewardedProviders(value: String?) {
        putString("last_rewarded_providers", value)
    }

    fun setLastVersionCode(value: Int) {
        AppComponents.preferences().putInt("last_version_code", value)
    }

    fun setLaunchCount(value: Long) {
        AppComponents.preferences().putLong("launchCount", value)
    }

    fun setPrefLocationOnboardingSeen(value: Boolean) {
        putBoolean("pref_location_onboarding_seen", value)
    }

    @JvmStatic
    fun setNewLandscapesCheckGmt(value: Long) {
        AppComponents.preferences().putLong("new_landscapes_check_gmt", value)
    }

    @JvmStatic
    fun setNewLandscapesNotificationPending(value: Boolean) {
        putBoolean("new_landscapes_notification_pending", value)
    }

    /**
     * Like the other timestamp setters, this stores a formatted string, even though the name
     * matches GMT values such as newLandscapesCheckGmt that are stored as longs.
     */
    fun setNextFilesPurgeGmt(value: Long) {
        putString("nextFilesPurgeGmt", TimeUtils.formatTimestamp(value))
    }

    /**
     * Writes straight to the store instead of going through putString, so a null here does not
     * take the remove branch; the getter passes "all" as its default.
     */
    fun setRuConfigFetchPolicy(value: String?) {
        AppComponents.preferences().putString("ru_config_fetch_policy", value)
    }

    fun setRuConfigLastDownloadGmt(value: Long) {
        AppComponents.preferences().putLong("ru_config_last_download_gmt", value)
    }

    fun setSavedAuthorLandscapeCounter(value: Long) {
        AppComponents.preferences().putLong("savedAuthorLandscapeCounter", value)
    }

    fun setRootDomain(value: String?) {
        putString("rootDomain", value)
    }

    val activitySessionCount
        get() = AppComponents.preferences().getLong("activity_session_count", 0L)

    /**
     * A null value clears the setting: the key is removed rather than written. Every
     * nullable-string setter here except setRuConfigFetchPolicy and setLastHomeCountryCode routes
     * through this method.
     */
    fun putString(key: String, value: String?) {
        if (value != null) {
            AppComponents.preferences().putString(key, value)
        } else {
            AppComponents.preferences().remove(key)
        }
    }

    val activityStopTimestamp
        get() = TimeUtils.parseTimestamp(AppComponents.preferences().getStringValue("activity_stop_timestamp"))

    fun setUserRootDomain(value: String?) {
        putString("userRootDomain", value)
    }

    val appDestroyTimestamp
        get() = TimeUtils.parseTimestamp(AppComponents.preferences().getStringValue("appDestroyTimestamp"))

    val appPauseTimestamp
        get() = TimeUtils.parseTimestamp(AppComponents.preferences().getStringValue("app_pause_timestamp"))

    val isLandscapeMovedToStorage
        get() = AppComponents.preferences().getFlag("landscape_moved_to_storage")

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return AppComponents.preferences().getBoolean(key, defaultValue)
    }

    val clientId
        @JvmStatic get() = AppComponents.preferences().getStringValue("clientId")

    val lastBannerProviders
        get() = readString(AppComponents.preferences(), "last_banner_providers")

    val lastGoodBannerProviderId
        get() = readString(AppComponents.preferences(), "last_good_banner_provider_id")

    val lastGoodNativeProviderId
        get() = readString(AppComponents.preferences(), "last_good_native_provider_id")

    val lastGoodRewardedProviderId
        get() = readString(AppComponents.preferences(), "last_good_rewarded_provider_id")

    /**
     * The cast gives the null literal a String type, so it can serve as the default argument.
     */
    val lastHomeCountryCode
        get() = AppComponents.preferences().getString("last_home_country_code", null as String?)

    val lastNativeProviders
        get() = readString(AppComponents.preferences(), "last_native_providers")

    val lastRewardedProviders
        get() = readString(AppComponents.preferences(), "last_rewarded_providers")

    /**
     * -1 is the marker for "no version code saved yet", which isFreshInstall tests.
     */
    val lastVersionCode
        get() = AppComponents.preferences().getInt("last_version_code", -1)

    /**
     * Also serves as the clock for launch reminders, since getLaunchTime returns this value
     * unchanged.
     */
    val launchCount
        get() = AppComponents.preferences().getLong("launchCount", 0L)

    val newLandscapesCheckGmt
        @JvmStatic get() = AppComponents.preferences().getLongValue("new_landscapes_check_gmt")

    val nextFilesPurgeGmt
        get() = TimeUtils.parseTimestamp(AppComponents.preferences().getStringValue("nextFilesPurgeGmt"))

    val ruConfigFetchPolicy
        get() = AppComponents.preferences().getString("ru_config_fetch_policy", "all")

    val ruConfigLastDownloadGmt
        get() = AppComponents.preferences().getLongValue("ru_config_last_download_gmt")

    val savedAuthorLandscapeCounter
        get() = AppComponents.preferences().getLong("savedAuthorLandscapeCounter", 0L)

    val rootDomain
        get() = readString(AppComponents.preferences(), "rootDomain")

    val userRootDomain
        get() = readString(AppComponents.preferences(), "userRootDomain")

    /**
     * Defaults to true and has no setter here, so ads count as enabled until something else writes
     * "ads_enabled".
     */
    val isAdsEnabled
        get() = AppComponents.preferences().getBoolean("ads_enabled", true)

    val isFixAerisStationPrefixesMigrated
        get() = AppComponents.preferences().getFlag("fix_aeris_station_prefixes_migrated_2")

    val isPrefLocationOnboardingSeen
        get() = AppComponents.preferences().getFlag("pref_location_onboarding_seen")

    fun setLastHomeCountryCode(value: String?) {
        // Skips the write when the stored code already equals the new one. The comparison uses ==,
        // so null replacing null also writes nothing.
        if (lastHomeCountryCode == value) {
            return
        }
        AppComponents.preferences().putString("last_home_country_code", value)
    }

    /** Whether the user has seen or used the button, card or feature of this id. */
    @JvmStatic
    fun isButtonSeen(id: String): Boolean = AppComponents.preferences().getFlag("seen_$id")

    /**
     * Only ever writes true, so nothing here can mark an id as unseen again; isButtonSeen reads
     * the same "seen_" key.
     */
    @JvmStatic
    fun setButtonSeen(id: String) {
        putBoolean("seen_$id", true)
    }

    fun getWeatherReportShown(): Int = AppComponents.preferences().getInt("weather_report_shown", 0)

    fun setWeatherReportShown(value: Int) {
        AppComponents.preferences().putInt("weather_report_shown", value)
    }

    fun getRadarButtonShown(): Int = AppComponents.preferences().getInt("radar_button_shown", 0)

    fun setRadarButtonShown(value: Int) {
        AppComponents.preferences().putInt("radar_button_shown", value)
    }

    /**
     * Reminders are timed in launches: the launch count now. A reminder is due once this reaches
     * its threshold.
     */
    fun getLaunchTime(): Long = launchCount

    /** The launch count a reminder starts from; -1 turns the reminder off. */
    fun setLaunchCounter(key: String, value: Long) {
        // The key is the reminder name plus a suffix, so a name "rate" uses "rate_launch_counter".
        // Together with setLaunchDelay, this provides the two inputs of getLaunchThreshold.
        AppComponents.preferences().putLong("${key}_launch_counter", value)
    }

    /** How many launches after its start a reminder waits. */
    fun setLaunchDelay(key: String, value: Long) {
        AppComponents.preferences().putLong("${key}_launch_delay", value)
    }

    /** The launch count at which the reminder is due: 0 when never set, -1 when turned off. */
    fun getLaunchThreshold(key: String): Long {
        // For example, counter 5 and delay 3 give threshold 8. With neither key set the threshold
        // is 0, and since launchCount defaults to 0 the reminder is due at once. A delay stored
        // without a counter yields just the delay.
        val counter = AppComponents.preferences().getLong("${key}_launch_counter", 0L)
        // Returns before the delay is added, so a stored delay cannot turn a switched-off reminder
        // into a positive threshold.
        if (counter == -1L) return -1L
        return counter + AppComponents.preferences().getLong("${key}_launch_delay", 0L)
    }

    fun getShowFolderGuide(): Boolean = AppComponents.preferences().getFlag("show_folder_guide")

    fun setShowFolderGuide(value: Boolean) {
        putBoolean("show_folder_guide", value)
    }

    /** The remote count last seen, -1 when none was stored. */
    fun getRemoteCount(): Int = AppComponents.preferences().getInt("remote_count", -1)

    fun setRemoteCount(value: Int) {
        AppComponents.preferences().putInt("remote_count", value)
    }

    /** True on the first run, before any version code is saved. */
    fun isFreshInstall(): Boolean = lastVersionCode == -1

    fun isTimeSwipeLearned(): Boolean = AppComponents.preferences().getFlag("time_swipe_learned")

    fun setTimeSwipeLearned(value: Boolean) {
        putBoolean("time_swipe_learned", value)
    }

    fun getSwipeReminderTimestamp(): Long = AppComponents.preferences().getLongValue("swipe_reminder_timestamp")

    fun getSwipeReminderCount(): Int = AppComponents.preferences().getInt("swipe_reminder_count", 0)

    fun setSwipeReminderCount(value: Int) {
        AppComponents.preferences().putInt("swipe_reminder_count", value)
    }

    fun isHudGuideSeen(): Boolean = AppComponents.preferences().getFlag("hud_guide_seen")

    fun setHudGuideSeen(value: Boolean) {
        putBoolean("hud_guide_seen", value)
    }

    fun isInspectorGuideSeen(): Boolean = AppComponents.preferences().getFlag("inspector_guide_seen")

    fun setInspectorGuideSeen(value: Boolean) {
        putBoolean("inspector_guide_seen", value)
    }

    /**
     * Returns the nested singleton, so callers reach its settings through an instance.
     */
    fun getEggHunt(): EggHunt = EggHunt

    /** The exclusive offer may be shown until the user turns it off. */
    fun isExclusiveAllowed(): Boolean = AppComponents.preferences().getBoolean("exclusive_allowed", true)

    /** When the current sale period began; 0 when none has. */
    fun getSaleTimestamp(): Long = AppComponents.preferences().getLongValue("sale_timestamp")

    fun setSaleTimestamp(value: Long) {
        AppComponents.preferences().putLong("sale_timestamp", value)
    }

    /** The Easter egg hunt, on unless the user turns it off. */
    object EggHunt {
        /**
         * Read from the store on each access and defaults to true, like exclusive_allowed.
         */
        val isEnabled: Boolean
            get() = AppComponents.preferences().getBoolean("egg_hunt_enabled", true)
    }

    /**
     * Stored as a raw long, unlike the string-formatted timestamps, and read back by
     * getSwipeReminderTimestamp through getLongValue.
     */
    fun setSwipeReminderTimestamp(value: Long) {
        AppComponents.preferences().putLong("swipe_reminder_timestamp", value)
    }
}
