/*
 * Decides which startup guide or dialog the landscape screen shows next, and hosts the dialogs
 * that some guides open. showPromoGuide and showSaleReminder each walk an ordered list of checks.
 * Each adds the first guide whose conditions hold and returns true, or returns false when none
 * applies, so earlier checks take priority. When the guide queue empties, onGuidesFinished tries
 * the notification prompt or the promo, then showNextGuide2. The notification prompt carries
 * stateListener, whose finish handler disposes it and goes on to showNextGuide2 unless a finish
 * was requested. All UI work goes through mainFragment, which needs the window to be an
 * AndroidWindow.
 */
package app.guide

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import app.reporting.Analytics
import app.android.AlarmScheduler
import cc.AppComponents
import distribution.Store
import app.dialog.DialogLayouts
import app.features.FeatureFlags
import app.landscape.MainFragment
import app.localization.Localizer
import app.location.LocationInfoCache as LocationStore
import app.system.DebugFlags
import app.text.StringUtil
import app.time.TimeUtils
import app.tutorial.Guide
import app.tutorial.GuideController
import app.tutorial.LandscapeCard
import app.tutorial.OpenAnyLandscapeCard
import app.tutorial.PhotoTip
import app.tutorial.RadarPreviewCard
import app.tutorial.SberPublishGuide
import app.tutorial.TimedLaunchGuide
import app.tutorial.WaterPhotoCard
import geometry.AppContext
import app.window.LandscapeWindow
import app.window2.AndroidWindow
import rs.core.event.EventListener
import yo.alarm.lib.Alarm
import yo.app.R
import yo.core.options.AppPreferences
import yo.core.options.UiSchemeController as AppSettings
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.UiOptions

class AndroidGuideController(win: LandscapeWindow) : GuideController(win) {
  /**
   * Attached in showWelcomeGuide2 to the notification prompt's onFinish; the event value is the
   * finished guide itself.
   */
  private val stateListener = object : EventListener<Any?> {
    fun onGuideFinished(value: Guide) {
      val guide: Guide = value
      // Read before dispose so the flag is still known after the guide is torn down. A requested
      // finish stops the chain here instead of moving on to the next guide.
      val finishRequested = guide.finishRequested
      guide.dispose()
      // Cleared before showNextGuide2 runs, so the disposed guide is not treated as current when
      // the next one is chosen.
      currentGuide = null
      if (finishRequested) return
      showNextGuide2()
    }

    override fun onEvent(value: Any?) {
      onGuideFinished(value as Guide)
    }
  }

  /**
   * Throws ClassCastException if the window is not an AndroidWindow or its fragment is not a
   * MainFragment; every dialog and guide here depends on this cast.
   */
  val mainFragment: MainFragment  get() {
    val tw = window
    return (tw as AndroidWindow).fragment as MainFragment
  }

  fun mainFragment(): MainFragment = mainFragment

  private fun showExternalStorageWarning() {
    val context = mainFragment.activity
    val view = View.inflate(context, DialogLayouts.alertCheckbox, null)
    val checkbox = view.findViewById<CheckBox>(R.id.alert_checkbox)
    // Checked by default, so pressing OK without touching it keeps the warning on.
    checkbox.isChecked = true
    checkbox.text = Localizer.translate("Show again")
    val builder = AlertDialog.Builder(context)
    val s = Localizer
      .translate("YoWindow installed on an external storage.")
    builder.setMessage(
      Localizer
        .translate("WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card).")
    )
      .setView(view).setCancelable(true).setTitle(s).setPositiveButton(
      "OK"
    ) { dialog, whichButton -> onWarningConfirmed(checkbox, dialog, whichButton) }
    builder.create().show()
  }

  /**
   * Only the OK button reaches here, so cancelling the dialog leaves the stored setting unchanged.
   * Unchecking the box stores false, which makes showPromoGuide skip ExternalStorageWarningPrompt
   * from then on.
   */
  private fun onWarningConfirmed(showAgain: CheckBox, dialog: DialogInterface, whichButton: Int) {
    AppSettings.setShowExternalStorageWarning(showAgain.isChecked)
  }

  /**
   * The Open button goes to onOpenClicked, which hands packageName to the fragment's navigation
   * controller.
   */
  fun showOpenDialog(title: String, message: String, packageName: String) {
    val context = mainFragment.activity
    val builder = AlertDialog.Builder(context)
    builder.setTitle(title).setMessage(message).setCancelable(true).setIcon(R.mipmap.ic_launcher)
      .setPositiveButton(Localizer.translate("Open")) { dialog, whichButton -> onOpenClicked(this, packageName, dialog, whichButton) }
    builder.create().show()
  }

  /** A notification asks for a newer app version than this one. */
  fun showUpdate(locationId: String?) = showUpdateDialog(Localizer.translate("Update"))

  /** A notification offers a landscape: its card shows at once. */
  fun showLandscape(locationId: String?, message: String?, landscapeId: String) {
    val card = LandscapeCard(this, landscapeId, null)
    card.forced = true
    card.show()
  }

  /**
   * The Update button goes to onRateClicked, which opens the store rating page through
   * YoModelHelper.
   */
  fun showUpdateDialog(title: String) {
    val context = mainFragment.activity
    val message = Localizer.translate("You need to update YoWindow")
    val builder = AlertDialog.Builder(context)
    builder.setMessage(message ).setCancelable(true).setIcon(R.mipmap.ic_launcher).setTitle(title)
      .setPositiveButton(Localizer.translate("Update")) { dialog, whichButton -> onRateClicked(this, dialog, whichButton) }
    builder.create().show()
  }

  /**
   * Checks run in a fixed priority order and stop at the first hit, so at most one guide is added
   * per call.
   */
  override fun showPromoGuide(): Boolean {
    if (PaymentBackSoonRuGuide.shouldShow()) {
      val guide = PaymentBackSoonRuGuide(this)
      guide.launchOnStart = true
      addGuide(guide)
      return true
    }

    val androidApp = AppContext.getContext()
    val isInstalledOnExternal = DebugFlags.isInstalledOnExternalStorage(androidApp)
    // Logged on every call and before the warning setting is read, so the event records the
    // storage state even when the warning is turned off.
    Analytics.logEvent("externalStorage", hashMapOf("action" to StringUtil.fromBoolean(isInstalledOnExternal)))
    if (AppSettings.getShowExternalStorageWarning() && isInstalledOnExternal) {
      addGuide(ExternalStorageWarningPrompt(this))
      return true
    }

    val om = YoModel

    val lm = om.locationManager
    var location = lm.requireInfo()
    val result = LocationLandscapeUtil.findLandscapesToNotifyAbout(location)
    // When there are landscapes to report and the inspector is available, the inspector guide
    // handles them and the notified marks stay untouched. Otherwise all of them are marked
    // notified, so the same list is not found again.
    if (!result.isEmpty()) {
      if (FeatureFlags.isInspectorAvailable()) {
        addGuide(InspectorFolderController(this))
        return true
      }
      LocationLandscapeUtil.markAllLandscapesNotified(location)
    }

    // If the inspector is unavailable the flag is cleared at once, so the folder guide is dropped
    // instead of being retried on each launch.
    val showFolderGuide = AppPreferences.getShowFolderGuide()
    if (showFolderGuide) {
      if (FeatureFlags.isInspectorAvailable()) {
        val guide = InspectorFolderController(this)
        guide.setShowFolder(true)
        addGuide(guide)
        return true
      }
      else {
        AppPreferences.setShowFolderGuide(false)
      }
    }

    // Each version-gated card below needs the last version code under its threshold and the card
    // not yet marked shown. For example, a last version code of 1300 with "unlimitedRadar" unshown
    // and the remote flag on adds the radar card, and the later checks are skipped.
    if (AppSettings.getLastVersionCode() < 1306 && !AppSettings.isShown("unlimitedRadar") && om.remoteConfig.getBoolean("show_radar_button")) {
      addGuide(RadarPreviewCard(this))
      return true
    }

    if (AppSettings.getLastVersionCode() < 1335 && !AppSettings.isShown("waterOnPhoto")) {
      addGuide(WaterPhotoCard(this))
      return true
    }

    // getOrThrow throws when no info is cached for the current location. The guide also needs a
    // Russian locale, a non-empty publish URL in remote config and its key not yet shown.
    if (LocationStore.getOrThrow(location).isFestival() &&
      Localizer.isRussian() &&
      om.remoteConfig.getString("sber_publish_url") != "" && !AppSettings.isShown("sberPublish")) {
      addGuide(SberPublishGuide(this))
      return true
    }

    // Unlike the other version checks, this one is inclusive: a code of exactly 1344 still
    // qualifies.
    if (AppSettings.getLastVersionCode() <= 1344
      && AppComponents.store == Store.RUSTORE
      && !AppSettings.isRuStoreSubscriptionShown()
    ) {
      addGuide(RuStoreSubscriptionGuide(this))
      return true
    }

    if (AppSettings.getLastVersionCode() < 1078 && !AppSettings.isOpenAnyLandscapeShown()) {
      addGuide(OpenAnyLandscapeCard(this))
      return true
    }

    return false
  }


  /**
   * Offered only for a last version code of 1045 or lower and only while its key is unshown. The
   * key is the landscape id plus "-update", and the same key is set as the card's featureId.
   */
  private fun showOceanUpdatePrompt() : Boolean {
    val id = "com.yowindow.ocean"
    val key = "$id-update"
    if (AppSettings.isShown(key)) return false
    if (AppSettings.getLastVersionCode() > 1045) return false
    val guide = LandscapeCard(this, id, "ocean_promo_512")
    val ui = guide.card
    ui.setBadge(Localizer.translate("Updated"))
    // Throws if the landscape is missing from the collection, because the cast of a null result
    // fails, or if its manifest has no name.
    var title = checkNotNull((LandscapeInfoCollection.getOrNull(id) as LandscapeInfo).manifest.name)
    title = Localizer.translate(title)
    // The title becomes the translated name, a dash and the translated "Updated", for example
    // "Name - Updated".
    ui.setTitle("$title - ${Localizer.translate("Updated")}")
    ui.setText("🐳⛵🛳️ ${Localizer.translate("Fish and ships")}")
    guide.featureId = key
    addGuide(guide)
    return true
  }


  /**
   * The ocean prompt goes first; the remaining checks follow in order, and at most one guide is
   * added per call.
   */
  override fun showSaleReminder(): Boolean {
    var model = YoModel
    if (showOceanUpdatePrompt()) return true

    var lm = model.locationManager
    var g = lm.requireInfo()
    // Computed up front, but only the PhotoTip check below reads it.
    val isUserPremium = LocationStore.getOrThrow(g)
      .isSeasonalAt(TimeUtils.now())

    // PhotoTip needs four things: the flag unshown and enabled, a stored "fenneRen" value other
    // than -1, a launch time at or after that value, and the seasonal result above.
    if (!AppSettings.isFenneRenShown() && AppComponents.isFenneRenEnabled()) {
      var renewTime = AppSettings.getLong("fenneRen")
      if (renewTime != -1L) {
        var launchTime = AppPreferences.getLaunchTime()
        if (launchTime >= renewTime && isUserPremium) {
          addGuide(PhotoTip(this))
          return true
        }
      }
    }

    val activity = mainFragment.requireActivity()
    if (BackgroundLocationGuide.needsBackgroundLocation(activity)) {
      addGuide(BackgroundLocationGuide(this))
      return true
    }

    val context = mainFragment.requireContext()
    // Only full builds get the location permission guide; the background-location check above has
    // no such gate.
    if (LocationPermissionGuide.shouldShow(context) && AppComponents.isFullBuild()) {
      addGuide(LocationPermissionGuide(this))
      return true
    }

    // -1 is what TemperatureNotificationPrompt stores when "Remind Me Later" is unchecked, so that
    // value turns the reminder off. Otherwise the reminder shows once the launch time reaches the
    // stored value.
    var renewTime = AppSettings.getLong("temperatureNotificationMissing")
    if (TemperatureNotificationPrompt.shouldShowReminder() && renewTime != -1L) {
      var launchTime = AppPreferences.getLaunchTime()
      if (launchTime >= renewTime) {
        addGuide(TemperatureNotificationPrompt(this))
        return true
      }
    }

    if (AppComponents.isFullBuild()) {
      // Prompting only makes sense when exact alarms are blocked and at least one stored alarm is
      // enabled. The loop returns on the first enabled alarm it finds.
      if (!AlarmScheduler.canScheduleExact(mainFragment.requireContext())) {
        val result = Alarm.getAlarms(mainFragment.requireContext().contentResolver, null, arrayOf<String?>(null))
        for (alarm in result) {
          val isEnabled = alarm.enabled
          if (isEnabled) {
            val guide = ExactAlarmPrompt(this)
            guide.launchOnStart = true
            addGuide(guide)
            return true
          }
        }
      }
    }

    if (MigrationPrompt.shouldShowMigration(mainFragment.requireContext())) {
      addGuide(MigrationPrompt(this))
      return true
    }

    // Needs the fragment's appUpdateController to exist, so the update guide never shows without
    // one.
    if (mainFragment.appUpdateController != null && FlexibleAppUpdateGuide.isUpdateNeeded()) {
      addGuide(FlexibleAppUpdateGuide(this))
      return true
    }

    return false
  }

  /**
   * The promo takes precedence. The welcome guide is also skipped while the inspector HUD is
   * visible, falling back to showNextGuide.
   */
  private fun showNextGuide2() {
    if (showRustorePromo()) return

    if (!AppSettings.isWelcomeShown() && !UiOptions.Hud.inspector.isVisible()) {
      showWelcomeGuide()
    } else {
      showNextGuide()
    }
  }

  private fun showRustorePromo(): Boolean {
    // rustore promo event
    val om = YoModel
    if (om.remoteConfig.isRustorePromoEvent && "rustore_authored_landscape" == om.remoteConfig.rustorePromoEventId) {
      val skuid = "rustore_authored_landscape"
      if (!AppSettings.isShown(skuid)) {
        val guide = PhotoTip(this)
        guide.launchOnStart = true
        addGuide(guide)
        // Marked shown as soon as the guide is queued, not when it finishes, so the promo appears
        // at most once even if the user leaves it early.
        AppSettings.markShown(skuid)
        return true
      }
    }
    return false
  }

  /**
   * When neither guide was queued, showNextGuide2 repeats the promo check. That check gives the
   * same false result, and showNextGuide2 then picks the welcome guide or the next guide.
   */
  override fun onGuidesFinished() {
    val result = showWelcomeGuide2()
    if (result) return
    showNextGuide2()
  }

  override fun showWelcomeGuide2(): Boolean {
    if (NotificationPermissionPrompt.shouldShowPrompt()) {
      var guide = NotificationPermissionPrompt(this)
      // stateListener chains this prompt's finish into showNextGuide2, so the sequence carries on
      // after it.
      guide.onFinish.add(stateListener)
      addGuide(guide)
      return true
    }
    return showRustorePromo()
  }

  /**
   * Completes right after showing the dialog, without waiting for the user; the OK handler only
   * stores the checkbox state.
   */
  private inner class ExternalStorageWarningPrompt(host: AndroidGuideController) :
    TimedLaunchGuide(host) {
    override fun doLaunch() {
      showExternalStorageWarning()
      complete()
    }
  }

  companion object {
    @JvmStatic
    private fun onOpenClicked(controller: AndroidGuideController, packageName: String, dialog: DialogInterface, whichButton: Int) {
        controller.mainFragment.navigationController.open(packageName, false)
    }

    @JvmStatic
    private fun onRateClicked(controller: AndroidGuideController, dialog: DialogInterface, whichButton: Int) {
        YoModelHelper.openStoreRatePage(controller.mainFragment.requireActivity())
    }
  }
}
