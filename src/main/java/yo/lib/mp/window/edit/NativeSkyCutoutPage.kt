/*
 * Runs the sky-cutout step. doStart opens the mask editor, and any result that needs saving goes
 * through the host's pending save task, whose finish calls afterSave. afterSave marks the
 * landscape for reload, reopens it through the host, and ends the page with done() or with the
 * open error.
 */
package yo.lib.mp.window.edit

import astro.getFullMoonTime
import app.window.MaskDialog
import rs.core.log
import app.time.TimeUtils
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class NativeSkyCutoutPage: NativePage() {
	private fun afterSave() {
		log("AuthorLandscape.Wizard", "skyCutout.onLandscapeSaved")
		if (!isRunning) return
		glThreadController.post {
			// Runs on the GL thread, and the moment is moved only when the sun's elevation is
			// below 6.
			if (host.win.model.astro.state.value.sun.elevation < 6) {
				goNextDayZenith()
			}
		}
		val info = LandscapeInfoCollection.getOrNull(host.requireLandscapeId())
		if (info != null) {
			info.reloadPending = true
		}
		host.openLandscape { e ->
			if (e != null) {
				finish(e)
				return@openLandscape
			}
			// The page may have been finished while the landscape was opening, and done() would
			// then throw "Not running".
			if (!isRunning) return@openLandscape

			host.waitScreenManualTask?.done()
			host.waitScreenManualTask = null

			log("NativeSkyCutoutPage.openLandscape(), after toCheckStuck=true")
			done()
		}
	}

	private fun goNextDayZenith() {
		val locationInfo = host.win.model.location().getInfo()
		val timezone = locationInfo.timeZone
		// start of the local day plus one day in ms
		val dayStart = TimeUtils.startOfDay(TimeUtils.localNow(timezone)) + 86400000L
		// The start of the next local day is passed to getFullMoonTime, and the UTC result is
		// converted to local time before it becomes the moment.
		val time = locationInfo.position.getFullMoonTime(dayStart, timezone, locationInfo.getZoneBucket())
		val localDt = TimeUtils.utcToLocal(time, timezone)
		host.win.model.moment.setInstantLocalTimeMs(localDt)
	}

	override fun doStart() {
		log("NativeSkyCutoutPage.doStart()")
		val landscapeId = host.requireLandscapeId()
		val photoJpg = host.photoJpg ?: error("Required value was null.")
		host.win.maskEditor.open(landscapeId, photoJpg, host.maskPng) { action, mask ->
			log("AuthorLandscape.Wizard", "skyCutout maskByteArray.ok: " + (mask != null) + ", action=" + action)
			if (action == MaskDialog.MaskAction.BACK) {
				host.onBackAction()
				return@open
			}
			// A null mask still waits for the pending save task before afterSave runs.
			if (mask == null) {
				host.requestPendingSaveTask().onFinishSignal.once {
					afterSave()
				}
				host.checkNextDiskOperation()
				return@open
			}
			// An unchanged mask skips both the manifest update and the save.
			if (host.maskPng == mask) {
				log("mask matched, call done()")
				done()
				return@open
			}
			val info = LandscapeInfoCollection.get(landscapeId)
			val manifest = info.manifest
			// The view is marked as sky-masked and the manifest delta is applied before the new
			// mask is queued for saving.
			manifest.modifySealed {
				manifest.defaultView.wasSkyAutoMasked = true
			}
			info.requestDelta().setManifest(true)
			info.apply()
			if (host.photoJpg == null) error("Required value was null.")
			host.maskPng = mask
			val task = host.requestPendingSaveTask()
			task.maskPng = mask.bytes
			task.onFinishSignal.once {
				afterSave()
			}
			host.checkNextDiskOperation()
		}
	}

	override fun doFinish() {
	}
}
