/*
 * Guide that explains the status-bar temperature and then requests POST_NOTIFICATIONS. doLaunch
 * shows a notification card. The card's dismiss handler counts a decline, requests the permission
 * if accepted, and completes otherwise. permissionCallback records the request, refreshes the
 * ongoing notification service, opens settings on denial and completes. shouldShowPrompt decides
 * whether the controller queues the guide, using the same counter that declines raise.
 */
package app.guide

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.text.SpannableStringBuilder
import cc.AppComponents
import app.card.NotificationGuide
import oc.AppHost
import app.localization.Localizer
import app.settings.SettingsLauncher
import permission.PermissionCallback
import app.system.DebugFlags
import app.tutorial.TimedLaunchGuide
import geometry.AppContext
import geometry.FloatMath
import yo.core.options.UiSchemeController as AppSettings

class NotificationPermissionPrompt(controller: AndroidGuideController) : TimedLaunchGuide(controller) {
  /**
   * Held so onDisposed can dismiss the card.
   */
  private var guide: NotificationGuide? = null
  override fun doLaunch() {
    val guide = host.window.nativeUi.createNotificationGuide()
    guide.setTitle(Localizer.translate("Temperature in Status Bar"))
    val sb = SpannableStringBuilder()
    sb.append(Localizer.translate("Allow YoWindow to show notifications"))
    guide.setText(sb)
    guide.setDescription(Localizer.translate("Required to display the current temperature in the Status Bar"))
    guide.setButtonLabel(Localizer.translate("Next"))
    guide.setImageName("temperature_status")

    guide.setOnDismiss {
      onGuideNext(guide)
    }
    guide.show()
    this.guide = guide
  }

  private fun onGuideNext(guide: NotificationGuide) {
    // The decline and accept checks are separate; a decline raises the counter that
    // shouldShowPrompt reads.
    if (guide.isDeclined()) {
      val shown = AppSettings.getNotificationPromptCount()
      AppSettings.setNotificationPromptCount(shown + 1)
    }
    if (guide.isAccepted()) {
      requestNotificationPermission()
    }
    else {
      complete()
    }
  }

  /**
   * The fragment's permission controller receives request code 1 and calls permissionCallback with
   * the results.
   */
  fun requestNotificationPermission() {
    (host as AndroidGuideController).mainFragment.permissionUiController.request(
      1,
      arrayOf(Manifest.permission.POST_NOTIFICATIONS),
      permissionCallback
    )
  }

  private val permissionCallback = object : PermissionCallback {
    override fun onResult(grantResults: IntArray) {
      // Android returns empty results when the request was interrupted; the guide then completes
      // without marking the permission as asked.
      if (grantResults.isEmpty()) {
        complete()
        return
      }
      val result = grantResults[0]
      AppSettings.setNotificationPermissionAsked(true)
      val service = AppHost.ongoingNotificationService
      service?.update()
      // On denial the app's settings screen opens so the permission can be granted there;
      // complete() still runs right after.
      if (result == PackageManager.PERMISSION_DENIED) {
        showNotificationSettings()
      }
      complete()
    }
  }

  private fun showNotificationSettings() {
    val tf = (host as AndroidGuideController).mainFragment
    val activity = tf.requireActivity()
    val intent = SettingsLauncher(activity)
    intent.open()
  }

  override fun onDisposed() {
    guide?.dismiss()
  }

  init {
    launchOnStart = true
  }

  companion object {
    fun shouldShowPrompt(): Boolean {
      // POST_NOTIFICATIONS exists only from Android 13 (TIRAMISU), so older versions never get the
      // prompt.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
      if (!AppComponents.supportsStatusBarTemperature()) return false
      if (DebugFlags.areNotificationsEnabled(AppContext.getContext())) return false
      if (AppSettings.isNotificationPromptDisabled()) return false
      val shown = AppSettings.getNotificationPromptCount()
      // Each launch where the count check fails adds one to the count. The same counter therefore
      // both spaces out the showings and records declines from onGuideNext.
      if (FloatMath.INSTANCE.isPowerOfTwoAboveOne(shown)) return true
      // count skipped launches so the prompt comes back later
      AppSettings.setNotificationPromptCount(shown + 1)
      return false
    }
  }
}
