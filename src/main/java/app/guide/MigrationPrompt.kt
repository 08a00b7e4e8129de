/*
 * Guide that runs the migration wizard and records its outcome. doLaunch starts the wizard and
 * stamps the show time. wizardListener, registered once, stores whether migration is still
 * required, clears the wizard reference and completes the guide, starting PostMigrationThread only
 * on Result.OK. The companion's shouldShowMigration gates the guide from
 * AndroidGuideController.showSaleReminder.
 */
package app.guide

import android.Manifest
import android.content.Context
import android.os.Build
import app.importer.LegacyStorage
import app.landscape.MainFragment
import app.migration.MigrationWizard
import app.migration.WizardType
import app.permission.Permissions
import app.system.DebugFlags
import app.time.TimeUtils
import app.tutorial.TimedLaunchGuide
import app.worker.PostMigrationThread
import rs.core.event.EventListener
import yo.core.options.AppPreferences
import yo.core.options.UiSchemeController as AppSettings
import java.io.File

class MigrationPrompt(host: AndroidGuideController) : TimedLaunchGuide(host) {
  private var migrationWizard: MigrationWizard? = null
  override fun doLaunch() {
    // Expects no wizard left over from an earlier launch of this guide.
    DebugFlags.assertNull(migrationWizard, "Wizard NOT null")

    val ah = (host as AndroidGuideController)
    val mainFragment: MainFragment = ah.mainFragment
    migrationWizard = MigrationWizard(mainFragment, mainFragment.wizardHost).apply {
      onFinish.once(wizardListener)
    }.apply {
      start(WizardType.MIGRATION)
    }

    // remember last show time to avoid showing more than once a day
    AppSettings.migrationSettings().setLastShowTime(TimeUtils.now())
  }

  override fun onBeforeFinish() {
    super.onBeforeFinish()
    // Only a requested finish disposes the wizard; on a normal finish, wizardListener has already
    // cleared the reference.
    if (finishRequested) {
      val migrationWizard = migrationWizard
      if (migrationWizard != null) {
        migrationWizard.dispose()
      }
      this.migrationWizard = null
    }
  }

  private val wizardListener = object : EventListener<Any?> {
    override fun onEvent(value: Any?) {
      val e = value as MigrationWizard.Result
      val migration = AppSettings.migrationSettings()
      val wizard = checkNotNull(migrationWizard)
      // An incomplete wizard keeps the required flag set, so shouldShowMigration can offer it
      // again after the one-day wait.
      migration.setRequired(wizard.isIncomplete())
      migrationWizard = null
      // After a requested finish, the listener returns without completing the guide or starting
      // the background task.
      if (finishRequested) return
      complete()
      if (MigrationWizard.Result.OK == e) {
        startBackgroundTask()
      }
    }
  }

  private fun startBackgroundTask() {
    val worker = PostMigrationThread()
    worker.start()
  }

  companion object {
    fun shouldShowMigration(context: Context): Boolean {
      // The cheap checks come before the file scan, and any failing check returns false; Q is
      // Android 10.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
      if (!AppSettings.migrationSettings().isRequired()) return false
      if (AppPreferences.isFreshInstall()) return false
      val now = TimeUtils.now()
      val wait = AppSettings.migrationSettings().getLastShowTime()
      // 24 * 3600 * 1000 is 86,400,000. With a last show 23 hours earlier, the gap is 82,800,000,
      // which is under the limit, so the prompt is skipped.
      if (!TimeUtils.isUnset(wait) && (now - wait) < 24 * 3600 * 1000) return false
      val permission = Manifest.permission.READ_EXTERNAL_STORAGE
      if (!Permissions.isGranted(context, permission)) return false
      val storage = LegacyStorage(context)
      val path = storage.getPath(1)
      val files = LegacyStorage.listFiles(
        File(
          path
        )
      )
      // An empty legacy folder clears the required flag, so neither the scan nor the prompt
      // repeats on later launches.
      val k = files.isEmpty()
      if (k) {
        AppSettings.migrationSettings().setRequired(false)
        return false
      }

      return true
    }
  }
}
