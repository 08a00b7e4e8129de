/*
 * Pan-and-crop page. On GL start it shows the instruction label, switches the landscape nest to
 * the manifest view outside normal mode, locks scrolling and listens to the pan controller. On GL
 * finish it removes those listeners and restores the info view and normal mode. Finishing the page
 * also asks the host to save.
 */
package yo.lib.mp.window.edit

import app.localization.Localizer

class PanPage: GlPage(Localizer.translate("Pan and Crop")) {

	private fun onLandscapeTransformingChange(value: Any?) {
		updateControlsVisibility()
	}

	private fun onPanStateChange(value: Any?) {
		updateMessageLabelVisibility()
	}

	private fun updateControlsVisibility() {
		// onActiveChanged drives this, so the top and bottom controls hide while a transform is in
		// progress.
		screen.topControls.setVisible(!landscapeNest.panController.isTransforming)
		screen.bottomControls.setVisible(!landscapeNest.panController.isTransforming)
	}

	private fun updateMessageLabelVisibility() {
		// onTransformChanged drives this, so the label hides during panning and shows again
		// afterwards.
		host.messageLabel.setVisible(!landscapeNest.panController.isPanning)
	}

	override fun doLayout() {
	}

	override fun doFinish() {
		super.doFinish()
		host.requestSave()
	}

	override fun doGlFinish() {
		val controller = landscapeNest.panController
		controller.onTransformChanged.remove(this::onPanStateChange)
		controller.onActiveChanged.remove(this::onLandscapeTransformingChange)
		controller.setScrollLocked(false)
		host.messageLabel.setVisible(false)
		landscapeNest.setNormalMode(true)
		landscapeNest.setViewSource("info")
	}

	override fun doGlStart() {
		super.doGlStart()
		host.messageLabel.run {
			setVisible(true)
			textField.setText("""
        ${Localizer.translate("Arrange the landscape on the screen")}
        ${Localizer.translate("Zoom with your fingers")}
        """.trimIndent())
		}
		screen.updateLayout()
		landscapeNest.setNormalMode(false)
		landscapeNest.setViewSource("manifest")

		val controller = landscapeNest.panController
		controller.setScrollLocked(true)
		controller.onTransformChanged.add(this::onPanStateChange)
		controller.onActiveChanged.add(this::onLandscapeTransformingChange)
		// The current state is applied once here, because the handlers run only when the signals
		// dispatch.
		updateMessageLabelVisibility()
		updateControlsVisibility()
	}

}
