package app.guide

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import app.importer.LegacyStorage
import app.landscape.NotificationExtras
import app.tutorial.TimedLaunchGuide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import yo.activity.MainActivity
import yo.alarm.lib.Alarm
import yo.core.options.AppPreferences
import yo.dev.StandInServerRule
import yo.dev.idleUntil
import yo.host.YoWindowApplication
import java.io.File
import oc.AppHost
import yo.core.options.AppVersion
import yo.core.options.UiSchemeController
import yo.lib.mp.model.YoRemoteConfig

/**
 * The launch prompts as the guide chain reaches them: each launch starts the main screen anew with the
 * earlier guides done, and the one prompt whose condition holds (the first in the chain's order) is current.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class LaunchPromptFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    private val app get() = RuntimeEnvironment.getApplication()
    private var activity: ActivityController<MainActivity>? = null

    /** A new launch after the time swipe, HUD, inspector, discovery, radar and location-permission guides were seen on an updated install. */
    private fun launch(intent: Intent? = null): AndroidGuideController {
        activity?.pause()?.stop()?.destroy()
        AppPreferences.setTimeSwipeLearned(true)
        AppPreferences.setHudGuideSeen(true)
        AppPreferences.setInspectorGuideSeen(true)
        AppPreferences.setLastVersionCode(2000)
        AppPreferences.setButtonSeen("radarButton")
        yo.core.options.UiSchemeController.markShown("locationPermission")
        val prefs = components.AppComponents.preferences()
        prefs.putLong("swipe_reminder_timestamp", System.currentTimeMillis())
        prefs.putBoolean("discovery_done", true)
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = c
        val fragment = c.get().mainFragment()!!
        assertTrue(idleUntil { fragment.isAppReady })
        val guides = fragment.windowController.geoBridge as AndroidGuideController
        // A plain launch shows its prompt; a notification's launch may show none.
        idleUntil(if (intent == null) 20000 else 3000) { guides.currentGuide != null }
        return guides
    }

    /** Waits until the current guide has launched (its dialog shows). */
    private fun launched(guides: AndroidGuideController) = idleUntil { (guides.currentGuide as? TimedLaunchGuide)?.isLaunched != false }

    @Test
    fun eachLaunchShowsTheFirstPromptWhoseConditionHoldsAndRatingGoesToTheStore() {
        // Installed on external storage, exact alarms not allowed and an alarm on: the storage warning comes first.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_EXTERNAL_STORAGE
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        Alarm.addAlarm(app.contentResolver, Alarm().apply { enabled = true; hour = 7 })
        var guides = launch()
        assertEquals("ExternalStorageWarningPrompt", guides.currentGuide?.javaClass?.simpleName)
        assertTrue(launched(guides))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE.inv()
        guides = launch()
        assertTrue("${guides.currentGuide}", guides.currentGuide is ExactAlarmPrompt)
        assertTrue(launched(guides) && ShadowDialog.getLatestDialog().isShowing)

        // Exact alarms allowed; files left in the old storage, readable: the migration prompt.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        File(LegacyStorage(app).getPath(1)).apply { mkdirs() }.resolve("old.yla").writeText("x")
        guides = launch()
        assertTrue("${guides.currentGuide}", guides.currentGuide is MigrationPrompt)

        // With notifications off, the notification-permission prompt comes before every other.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        notifications.setNotificationsEnabled(false)
        guides = launch()
        assertTrue("${guides.currentGuide}", guides.currentGuide is NotificationPermissionPrompt)
        // Once the permission was asked for, the reminder that the status bar temperature is gone shows instead.
        yo.core.options.UiSchemeController.setNotificationPermissionAsked(true)
        guides = launch()
        assertTrue("${guides.currentGuide}", guides.currentGuide is TemperatureNotificationPrompt)
        assertTrue(launched(guides) && ShadowDialog.getLatestDialog().isShowing)

        // A notification that asks for a newer version opens the update dialog; its Update button opens the store.
        val intent = Intent(app, MainActivity::class.java).putExtra(NotificationExtras.EXTRA_ACTION_ID, "update").putExtra("versionCode", "999999")
        notifications.setNotificationsEnabled(true)
        yo.core.options.UiSchemeController.migrationSettings().setRequired(false)
        val earlier = ShadowAlertDialog.getLatestAlertDialog()
        guides = launch(intent)
        val main = activity!!.get()
        assertTrue(idleUntil { ShadowAlertDialog.getLatestAlertDialog() !== earlier })
        val update = ShadowAlertDialog.getLatestAlertDialog()
        update.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { shadowOf(main).peekNextStartedActivity() != null })
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)

        // Rate the app: five stars go on to the in-app review; the review can't be had here, so the store's rate page opens.
        val fragment = guides.mainFragment
        fragment.fiveStarDialogController.show()
        assertTrue(idleUntil { ShadowAlertDialog.getLatestAlertDialog() !== update })
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4)
        assertTrue(idleUntil { fragment.fiveStarDialogController.rating == 5 && shadowOf(main).peekNextStartedActivity() != null })
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)

        // The remote config names a newer release: the flexible update runs with the served library's manager.
        // Without the Play Store its info request fails, so the session ends with "tryAgain", leaving the release unrecorded.
        YoRemoteConfig.defaults += "release_version_code" to "${AppVersion.getVersionCode() + 1}"
        guides = launch()
        assertTrue("${guides.currentGuide}", guides.currentGuide is FlexibleAppUpdateGuide)
        assertTrue(idleUntil { guides.currentGuide !is FlexibleAppUpdateGuide && !guides.mainFragment.appUpdateController!!.isRunning })
        assertEquals(-1, UiSchemeController.appUpdateGuide().getLastOfferVersionCode())

        // With a wallpaper running (the host's active count), background location not granted: its prompt comes
        // before the update; Allow asks for the permission.
        AppHost.beginCount()
        guides = launch()
        assertTrue("${guides.currentGuide}", guides.currentGuide is BackgroundLocationGuide)
        assertTrue(launched(guides))
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { guides.currentGuide !is BackgroundLocationGuide })
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(activity!!.get()).lastRequestedPermission.requestedPermissions.single())
        AppHost.endCount(false)
        activity?.pause()?.stop()?.destroy()
    }
}
