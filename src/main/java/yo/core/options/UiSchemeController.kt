package yo.core.options

import components.AppComponents
import geometry.ContextHolder

/**
 * What the user has been shown and told: seen features and cards, guide reminders and their
 * timing, tutorial marks. Everything lives in the app preferences, so a mark made through any of
 * the names callers use (seen, shown, used) reads back through the others.
 *
 * Reminders keyed by name ("sale", "fenneRen", ...) are timed in launches: a reminder is due once
 * the launch count reaches its threshold, and -1 turns it off.
 */
object UiSchemeController {
    private val prefs
        get() = AppComponents.preferences()

    // Seen features and cards

    fun markSeen(id: String) = AppPreferences.setButtonSeen(id)

    fun isSeen(id: String): Boolean = AppPreferences.isButtonSeen(id)

    fun isShown(id: String): Boolean = isSeen(id)

    fun markShown(id: String) = markSeen(id)

    fun isFeatureSeen(id: String): Boolean = isSeen(id)

    fun markUsed(id: String) = markSeen(id)

    fun markGuideSeen(id: String) = markSeen(id)

    fun isLandscapeButtonSeen(): Boolean = isSeen("landscapeButton")

    fun setOpenAnyLandscapeSeen(value: Boolean) = prefs.putBoolean("open_any_landscape_seen", value)

    fun isOpenAnyLandscapeShown(): Boolean = prefs.getFlag("open_any_landscape_seen")

    fun setRuSubscriptionOfferSeen(value: Boolean) = prefs.putBoolean("ru_subscription_offer_seen", value)

    fun isRuStoreSubscriptionShown(): Boolean = prefs.getFlag("ru_subscription_offer_seen")

    fun isWelcomeShown(): Boolean = isSeen("welcome")

    fun isFenneRenShown(): Boolean = isSeen("fenneRen")

    fun setInspectorTouchSeen(value: Boolean) = AppPreferences.setInspectorGuideSeen(value)

    // Reminders timed in launches

    fun getLong(key: String): Long = AppPreferences.getLaunchThreshold(key)

    /** Sets the launch count at which the reminder is due; -1 turns it off. */
    fun setLong(key: String, value: Long) {
        AppPreferences.setLaunchCounter(key, value)
        AppPreferences.setLaunchDelay(key, 0L)
    }

    fun setNextTime(key: String, value: Long) = setLong(key, value)

    fun setGuideTime(key: String, value: Long) = setLong(key, value)

    /** Makes the reminder due again after [launches] more launches. */
    fun setInt(key: String, launches: Int) = postpone(key, launches)

    fun setCountdown(key: String, launches: Int) = postpone(key, launches)

    fun setGuideState(key: String, launches: Int) = postpone(key, launches)

    fun postpone(key: String, launches: Int) {
        AppPreferences.setLaunchCounter(key, AppPreferences.launchCount)
        AppPreferences.setLaunchDelay(key, launches.toLong())
    }

    /** The subscription reminder. */
    val reminder = Reminder("reminder")

    class Reminder(private val key: String) {
        fun setTime(value: Long) = UiSchemeController.setLong(key, value)

        fun setCount(launches: Int) = UiSchemeController.postpone(key, launches)
    }

    // Guides

    fun isGuidesDisabled(): Boolean = prefs.getFlag("guides_disabled")

    fun isGuideBlocked(): Boolean = isGuidesDisabled()

    var discoveryCounter: Int
        get() = prefs.getInt("discovery_counter", 0)
        set(value) = prefs.putInt("discovery_counter", value)

    fun isDiscoveryDone(): Boolean = prefs.getFlag("discovery_done")

    fun markHudShown(value: Boolean) = prefs.putBoolean("hud_shown", value)

    fun markHudHidden(value: Boolean) = prefs.putBoolean("hud_hidden", value)

    /** Once the user has brought the HUD back, hiding it no longer reveals the hint panel. */
    fun isHudHintSuppressed(): Boolean = prefs.getFlag("hud_shown")

    fun isSwipeTutorialDone(): Boolean = AppPreferences.isTimeSwipeLearned()

    fun isHudTutorialDone(): Boolean = AppPreferences.isHudGuideSeen()

    fun isTutorialSuppressed(): Boolean = isGuidesDisabled()

    fun isFirstLaunch(): Boolean = AppPreferences.launchCount <= 1L

    fun getLastVersionCode(): Int = AppPreferences.lastVersionCode

    /** When the app was first installed, 0 when unknown. */
    fun installTime(): Long {
        val context = ContextHolder.context
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        } catch (e: Exception) {
            0L
        }
    }

    private val paymentBackSoonRuGuide = TimedGuide("payment_back_soon_ru")
    private val backgroundLocationGuide = TimedGuide("background_location")

    fun paymentBackSoonRuGuide(): TimedGuide = paymentBackSoonRuGuide

    fun backgroundLocationGuide(): TimedGuide = backgroundLocationGuide

    fun appUpdateGuide(): AppUpdateGuide = AppUpdateGuide

    fun migrationSettings(): MigrationSettings = MigrationSettings

    /** A guide offered again only after a while: when it was last offered and its countdown. */
    class TimedGuide(private val key: String) {
        fun getTimestamp(): Long = AppComponents.preferences().getLongValue("${key}_timestamp")

        fun setTimestamp(value: Long) = AppComponents.preferences().putLong("${key}_timestamp", value)

        fun getCounter(): Int = AppComponents.preferences().getInt("${key}_counter", 0)

        fun setCounter(value: Int) = AppComponents.preferences().putInt("${key}_counter", value)

        fun isEnabled(): Boolean = AppComponents.preferences().getBoolean("${key}_enabled", true)

        fun setLastDialogId(value: Int) = AppComponents.preferences().putInt("${key}_last_dialog_id", value)
    }

    /** The release last offered as an update, so the same one is not offered twice. */
    object AppUpdateGuide {
        fun getLastOfferVersionCode(): Int = AppComponents.preferences().getInt("app_update_last_offer_version_code", -1)

        fun setLastOfferVersionCode(value: Int) =
            AppComponents.preferences().putInt("app_update_last_offer_version_code", value)
    }

    /** Whether files of the old storage still need moving, and when that was last offered. */
    object MigrationSettings {
        fun isRequired(): Boolean = AppComponents.preferences().getBoolean("migration_required", true)

        fun setRequired(value: Boolean) = AppComponents.preferences().putBoolean("migration_required", value)

        fun getLastShowTime(): Long = AppComponents.preferences().getLongValue("migration_last_show_time")

        fun setLastShowTime(value: Long) = AppComponents.preferences().putLong("migration_last_show_time", value)
    }

    // Notification prompts

    fun getNotificationPromptCount(): Int = prefs.getInt("notification_prompt_count", 0)

    fun setNotificationPromptCount(value: Int) = prefs.putInt("notification_prompt_count", value)

    fun setNotificationPermissionAsked(value: Boolean) = prefs.putBoolean("notification_permission_asked", value)

    /** The prompt stops once the permission was asked for. */
    fun isNotificationPromptDisabled(): Boolean = prefs.getFlag("notification_permission_asked")

    fun getShowExternalStorageWarning(): Boolean = prefs.getBoolean("show_external_storage_warning", true)

    fun setShowExternalStorageWarning(value: Boolean) = prefs.putBoolean("show_external_storage_warning", value)

    // Ads and sale

    var lastFarScrollTime: Long
        get() = prefs.getLongValue("last_far_scroll_time")
        set(value) = prefs.putLong("last_far_scroll_time", value)

    fun isExitAdEnabled(): Boolean = prefs.getBoolean("exit_ad_enabled", true)

    fun isInterstitialAdEnabled(): Boolean = prefs.getBoolean("interstitial_ad_enabled", true)

    fun isSaleHintEnabled(): Boolean = prefs.getBoolean("sale_hint_enabled", true)

    /** The sale hint is allowed while the sale reminder is not turned off. */
    fun isSaleHintAllowed(): Boolean = getLong("sale") != -1L

    // Landscape display

    val parallax = Parallax

    /** The user's parallax switch for photo landscapes. */
    object Parallax {
        fun isEnabled(): Boolean = AppComponents.preferences().getBoolean("parallax_enabled", true)
    }

    fun isMagicParallax(): Boolean = prefs.getBoolean("magic_parallax", true)
}
