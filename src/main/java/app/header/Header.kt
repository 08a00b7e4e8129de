package app.header

import model.LocationModel
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.Container

/**
 * The HUD's header: the button with the shown location's name, over the landscape. It is laid
 * out again ([update]) when the button's text changes.
 */
class Header(private val host: Host) : Container() {
    /** What the header shows: the window's location model. */
    class Host(private val model: LocationModel) {
        fun getModel(): LocationModel = model
    }

    private val locationButton = HeaderLocationButton(this)

    init {
        addChild(locationButton)
    }

    fun getHost(): Host = host

    fun getLocationButton(): HeaderLocationButton = locationButton

    fun getThreadController(): ThreadController = host.getModel().getHost().getThreadController()

    /** Sizes the location button to its text, at the header's top left. */
    fun update() {
        locationButton.validate()
    }
}
