package app.guide

import app.localization.Localizer
import app.tutorial.TimedLaunchGuide
import yo.core.options.AppPreferences
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.YoModel

/**
 * Tells about the new landscapes of the current location, as the inspector's folder would; once
 * told, they are marked notified and the folder guide is not asked for again.
 */
class InspectorFolderController(host: AndroidGuideController) : TimedLaunchGuide(host) {
    private var showFolder = false

    fun setShowFolder(value: Boolean) {
        showFolder = value
    }

    override fun doLaunch() {
        val locationId = checkNotNull(YoModel.locationManager.getResolvedLocationId())
        val landscapes = LocationLandscapeUtil.findLandscapesToNotifyAbout(locationId)
        LocationLandscapeUtil.markAllLandscapesNotified(locationId)
        if (showFolder) AppPreferences.setShowFolderGuide(false)
        val card = window.nativeUi.newCard()
        card.setTitle(Localizer.translate("New landscapes"))
        card.setBody(landscapes.joinToString("\n") { it.name })
        card.setOnSecondaryAction { if (started) complete() }
        card.setOnPrimaryAction { if (started) complete() }
        card.show()
    }
}
