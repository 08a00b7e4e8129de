/*
 * Runs the trial flow for one landscape id and picks one of three screens from its trial state. A
 * zero trialDaysCounter leads to a non-cancelable trial-over dialog offering a rewarded video, a
 * choice of another landscape or unlock. A rewarded trial leads to an unlocked toast, and any
 * other state leads to a trial-start dialog. Reset paths clear the trial fields and move any
 * location still using this landscape to a fixed default landscape id. The guide completes when
 * the start dialog or the unlocked toast closes, unless a finish was already requested.
 */
package app.guide

import app.landscape.MainFragment
import app.reporting.Crashlytics
import app.tutorial.Guide
import app.window2.AndroidWindow
import oc.AppHost
import dialogs.DialogBuilder
import geometry.Platform
import app.localization.Localizer
import rs.core.event.EventListener
import rs.core.p
import rs.lib.mp.ui.ToastMessage
import yo.lib.mp.model.ad.LandscapeInfoRewardUtil
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class LandscapeTrialGuide(host: AndroidGuideController, private val landscapeId: String) : Guide(host) {
    var completed = false

    private fun resetLandscapeState() {
        // The cast throws if the id is not in the collection.
        val landscape = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        // Trial fields are cleared only once the day counter has reached zero.
        if (landscape.trialDaysCounter == 0) {
            landscape.trialTimestamp = 0L
            landscape.isRewardedTrial = false
        }
        val actions = AppHost.model.locationManager()
        val info = checkNotNull(window.gameView.model().location())
        val locationInfo = info.mainLocation()
        // The main location and the geo location selection are checked separately; each that still
        // uses this landscape is switched to the fixed default id and applied.
        if (locationInfo.getLandscapeId() == landscapeId) {
            locationInfo.setLandscapeId("com.yowindow.village")
            locationInfo.apply()
            // The landscape change is flagged on the location info before info.apply() commits it.
            info.changes().landscape = true
            info.apply()
        }

        val selection = actions.geoLocationInfo()
        if (selection.getLandscapeId() == landscapeId) {
            selection.setLandscapeId("com.yowindow.village")
            selection.apply()
        }
        // Commits the location manager after its geo selection may have been edited.
        actions.apply()
    }

    private fun showTrialOverDialog() {
        val guide = this
        val androidWindow = window as AndroidWindow
        val fragment = androidWindow.fragment as MainFragment
        val info = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId))
        val dialog = androidWindow.nativeUi.createDialog(Localizer.translate("Landscape trial period is over"), null, 1)
        dialog.setExpired(true)
        dialog.setUnlockButtonText(Localizer.translate("Unlock landscape"))
        dialog.enableRewardedVideo()
        // The three days shown here match the subtitle of the unlocked toast.
        dialog.setRewardText(Localizer.formatDaysLong(3))
        dialog.setOnRewardedVideoResult { o: Any? -> onRewardedVideoResult(guide, info, o as RewardedVideoResult) }
        // Neither back nor an outside touch closes the dialog, so one of its actions must be
        // taken.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setSelectLandscapeVisible(true)
        dialog.setSelectLandscapeText(Localizer.translate("Select a landscape"))
        dialog.setOnSelectLandscape { openLandscapeOrganizer(dialog, fragment, info) }
        dialog.setOnCancel { resetFromDialog(guide) }
        dialog.setOnUnlockClick { dismissWithoutAction() }
    }

    private fun onRewardedVideoResult(guide: LandscapeTrialGuide, info: LandscapeInfo, event: RewardedVideoResult) {
        when (event.id) {
            // Result ids 6, 2 and 5 take the reset path; any other id is treated as a finished
            // video.
            6, 2, 5 -> {
                guide.resetLandscapeState()
            }
            else -> {
                // Updates trial mode from whether the ad was watched, restarts the trial clock at
                // the current time and shows the unlocked toast.
                LandscapeInfoRewardUtil.updateTrialModeAfterRewardedVideo(info, event.wasAdWatched())
                info.trialTimestamp = Platform.timeMillis()
                info.apply()
                guide.showUnlockedDialog()
            }
        }
    }

    private fun openLandscapeOrganizer(dialog: DialogBuilder, fragment: MainFragment, info: LandscapeInfo) {
            // The dialog is hidden, not closed, so onLandscapeSelected can show it again if
            // nothing is picked.
            dialog.setVisible(false)
            p("notifyTrialIsOver(), before native-window open")
            // Paired with onAfterNativePopupClosed2 in onLandscapeSelected, which runs on both of
            // its paths.
            fragment.onBeforeNativeWindowOpen2()
            fragment.controller.openLandscapeOrganizer { e -> onLandscapeSelected(dialog, info, fragment, e as LandscapeOrganizerResult) }
    }

    private fun onLandscapeSelected(dialog: DialogBuilder, info: LandscapeInfo, fragment: MainFragment, e: LandscapeOrganizerResult) {
        if (e.selectedLandscapeId == null) {
            dialog.setVisible(true)
        } else {
            // Clears the trial fields as resetLandscapeState does, but leaves locations alone
            // because the user chose a new landscape.
            if (info.trialDaysCounter == 0) {
                info.trialTimestamp = 0L
                info.isRewardedTrial = false
            }
            dialog.close()
        }
        fragment.onAfterNativePopupClosed2()
    }

    private fun resetFromDialog(guide: LandscapeTrialGuide) {
        guide.resetLandscapeState()
    }

    private fun dismissWithoutAction() {
    }

    private fun showTrialStartDialog() {
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        var title: String
        var imageId: String? = null
        if (info.hasManifest) {
            // A manifest with no name throws IllegalStateException.
            val name = info.manifest.name ?: error("Required value was null.")
            title = Localizer.translate(name)
            imageId = info.manifest.coverId
        } else {
            Crashlytics.logException(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
            // Without a manifest the exception is only logged and the dialog is still built with
            // "?" as the title and no cover.
            title = "?"
        }
        var message = Localizer.format("\"{0}\" landscape is a part of Full Version.", title)
        message += " " + Localizer.translate("However, you can try it now.")
        val ui = window.nativeUi
        val dialog = ui.createDialog(title, message, 1)
        dialog.setUnlockButtonText(Localizer.translate("Unlock landscape"))
        dialog.setUnlockDescription(Localizer.translate("All the landscapes available in Full Version of YoWindow"))
        dialog.setSelectLandscapeVisible(false)
        dialog.setCoverId(imageId)
        dialog.setTrialDaysCounter(info.trialDaysCounter)
        dialog.setOnUnlockClick { ignoreClick() }
        // Closing the start dialog is what completes the guide, unless a finish was already
        // requested.
        dialog.closeEvent().addListener(object : EventListener<Any?> {
            override fun onEvent(o: Any?) {
                if (finishRequested) {
                    return
                }
                this@LandscapeTrialGuide.complete()
            }
        })
    }

    private fun ignoreClick() {
    }

    private fun showUnlockedDialog() {
        val guide = this
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        var title: String
        if (info.hasManifest) {
            val name = info.manifest.name ?: error("Required value was null.")
            title = Localizer.translate(name)
        } else {
            Crashlytics.logException(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
            title = "?"
        }
        val message = Localizer.format("Landscape \"{0}\" unlocked.", title)
        // The unlocked notice is a toast from the host window rather than a dialog.
        val dialog = host.window.nativeUi.createToast()
        dialog.setText(message)
        dialog.setSubtitle(Localizer.formatDays(3))
        dialog.setOnClose { it -> onUnlockedDialogClosed(guide, it as ToastMessage) }
        dialog.show()
    }

    private fun onUnlockedDialogClosed(guide: LandscapeTrialGuide, it: ToastMessage) {
        if (guide.finishRequested) {
            return
        }
        guide.complete()
    }

    /**
     * The zero counter is checked first, so an expired rewarded trial reaches the trial-over
     * dialog and not the unlocked toast.
     */
    override fun startGuide() {
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        if (info.trialDaysCounter == 0) {
            showTrialOverDialog()
            return
        }

        if (info.isRewardedTrial) {
            showUnlockedDialog()
            return
        }

        showTrialStartDialog()
    }
}
