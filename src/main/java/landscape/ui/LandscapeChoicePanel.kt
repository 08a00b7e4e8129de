/*
 * Shows a "Landscape - Preview" title above Select and Cancel buttons, and is visible only while
 * the HUD's preview state is enabled. Select saves the previewed landscape id for the current
 * location on a background thread, then hops back to the screen's thread to turn preview off.
 * Cancel looks up the landscape already saved for the location on a background thread, then
 * reopens it in the window and turns preview off. Each hop checks first whether the panel has been
 * disposed. Visibility is refreshed when the panel joins a stage and on every landscape change in
 * the view's nest.
 */
package landscape.ui

import geometry.Platform
import app.hud.LandscapeHud
import app.landscape.download.LandscapeChangeEvent
import layout.HorizontalLayout
import layout.Layout
import layout.VerticalLayout
import app.localization.Localizer
import app.location.LocationController
import app.location.LocationInfoCache as LocationStore
import rs.core.event.EventListener
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.gl.ui.RsButton as TextButton
import app.window.LandscapeWindow
import yo.lib.mp.model.YoModel

class LandscapeChoicePanel(private val screen: LandscapeHud) : LayoutContainer(createLayout(screen)) {
    companion object {
        private fun createLayout(screen: LandscapeHud): Layout {
            // Gaps scale with the stage's DPI factor, so a scale of 2 gives a 40-unit gap between
            // the title and the buttons.
            val dvr = screen.requireStage().getUiManager().getDpiScale()
            val layout = VerticalLayout()
            layout.setGap(20 * dvr)
            layout.setAlign(5)
            return layout
        }
    }

    private val selectListener =
        object : EventListener<TextButton> {
            override fun onEvent(value: TextButton) {
                val id = screen.getLandscape().getInfo().getId()
                val controller = screen.getScreenState().getLocation().getController()
                // The landscape and location ids are read on the click thread and passed in as
                // values, so the background work uses the selection as it stood at the click; a
                // missing location id throws here, before anything is posted.
                val locationId = controller.getLocationId() ?: throw IllegalStateException("Required value was null.")
                Platform.getBackgroundThread().post { applySelection(this@LandscapeChoicePanel, controller, locationId, id) }
            }

            private fun applySelection(panel: LandscapeChoicePanel, controller: LocationController, locationId: String, landscapeId: String) {
                // The panel may be disposed between the click and the moment the background task
                // runs, and then nothing is written.
                if (panel.isDisposed()) return
                val manager = controller.getLocationManager()
                val editor = LocationStore.getOrThrow(locationId)
                // The store is written only when the location's resolved landscape differs, so
                // selecting the landscape that is already saved causes no save or commit.
                if (YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId) != landscapeId) {
                    // The editor is applied before the manager is saved and committed, so the new
                    // landscape id is part of what gets persisted.
                    editor.setLandscapeId(landscapeId)
                    editor.apply()
                    manager.save()
                    manager.commit()
                }
                // Preview state and visibility are changed only back on the screen's thread
                // controller, never on the background thread.
                panel.screen.getThreadController().post { finishSelection(panel) }
            }

            private fun finishSelection(panel: LandscapeChoicePanel) {
                if (panel.isDisposed()) return
                panel.screen.getPreviewState().enabled = false
                panel.updateVisibility()
            }
        }

    private val cancelListener =
        object : EventListener<TextButton> {
            override fun onEvent(value: TextButton) {
                val window = screen.getLandscapeWindow()
                val locationId = window.getLocationModel().getController().getLocationId() ?: throw IllegalStateException("Required value was null.")
                Platform.getBackgroundThread().post { restoreLandscape(this@LandscapeChoicePanel, locationId, window) }
            }

            private fun restoreLandscape(
                panel: LandscapeChoicePanel,
                locationId: String,
                window: LandscapeWindow,
            ) {
                if (panel.isDisposed()) return
                // This is the landscape saved for the location, which is the one that was in
                // effect before the preview started.
                val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
                panel.threadController.post { finishCancel(panel, window, landscapeId) }
            }

            private fun finishCancel(
                panel: LandscapeChoicePanel,
                window: LandscapeWindow,
                landscapeId: String,
            ) {
                // A second disposal check is needed because the panel can be disposed while the
                // post to the UI thread is pending.
                if (panel.isDisposed()) return
                window.openLandscape(landscapeId, false)
                panel.screen.getPreviewState().enabled = false
                panel.updateVisibility()
            }
        }

    /**
     * The listener is kept in a field so that the same reference added in init can be removed in
     * doDispose.
     */
    private val landscapeListener = { _: LandscapeChangeEvent -> updateVisibility() }

    init {
        val title = TextButton()
        // The title reuses the button widget only to show text, so it is made non-interactive.
        title.setInteractive(false)
        title.init()
        title.setText(Localizer.translate("Landscape") + " - " + Localizer.translate("Preview"))
        title.applyLayout()
        addChild(title)
        val dvr = screen.requireStage().getUiManager().getDpiScale()
        val buttonsLayout = HorizontalLayout()
        buttonsLayout.setGap(20 * dvr)
        buttonsLayout.setAlign(2)

        val buttonsPanel = LayoutContainer(buttonsLayout)
        addChild(buttonsPanel)

        var button = TextButton()
        button.init()
        button.setText(Localizer.translate("Select"))
        buttonsPanel.addChild(button)
        button.onClick.addListener(selectListener)

        button = TextButton()
        button.init()
        button.setText(Localizer.translate("Cancel"))
        buttonsPanel.addChild(button)
        button.onClick.addListener(cancelListener)

        // The button row is laid out once here, after both buttons have been added.
        buttonsPanel.applyLayout()
        screen
            .getLandscapeView()
            .getNest()
            .onLandscapeChange
            .add(landscapeListener)
    }

    override fun doDispose() {
        // The nest can outlive this panel, so the listener is detached before disposal to stop
        // calls on a disposed panel.
        screen.getLandscapeView().getNest().onLandscapeChange.remove(landscapeListener)
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Preview state may have changed while the panel was off stage, so visibility is synced
        // again when it is added.
        updateVisibility()
    }

    private fun updateVisibility() {
        val visible = screen.getPreviewState().enabled
        setVisible(visible)
        // Layout is invalidated and applied right away, so a change in visibility takes effect in
        // the same call.
        invalidate()
        applyLayout()
    }
}
