/*
 * Button labelled "Set as Home" that is visible only while the location controller reports that
 * the current location is not home. It checks visibility when added to the stage and listens for
 * location changes only while it stays on the stage.
 */
package app.hud

import app.localization.Localizer
import app.location.LocationController as LandscapeCollectionModel
import display.CopyrightBar
import rs.core.event.Event
import rs.lib.mp.gl.ui.RsButton

class HomeTvButton(view: CopyrightBar) : RsButton() {
    private val rootView: CopyrightBar = view

    /**
     * Read through rootView on every access rather than cached.
     */
    val locationModel: LandscapeCollectionModel
        get() = rootView.getLocationController()

    init {
        isInteractive = true
        focusable = true
        touchable = true
        name = "tv-button"
        build()
        textField.text = Localizer.getOrNull("Set as Home")
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateVisibility()
        // The same bound reference is removed in doStageRemoved, so the subscription lasts only
        // while the button is on stage.
        locationModel.changeEvent.add(::onLocationChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        locationModel.changeEvent.remove(::onLocationChange)
    }

    private fun updateVisibility() {
        visible = !locationModel.isHome()
    }

    private fun onLocationChange(event: Event) {
        updateVisibility()
    }
}
