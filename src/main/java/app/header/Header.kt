package app.header

import model.LocationModel
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.Container

/**
 * The HUD's header: the button with the shown location's name and the "more" button, over the landscape. It is laid
 * out again ([update]) when the button's text changes.
 */
class Header(private val host: Host) : Container() {
    /** What the header shows: the window's location model. */
    class Host(private val model: LocationModel) {
        fun getModel(): LocationModel = model
    }

    // The button asks the header for an update while it is being made, before the header holds it.
    private var locationButton: HeaderLocationButton? = null

    init {
        locationButton = HeaderLocationButton(this)
        addChild(getLocationButton())
    }

    fun getHost(): Host = host

    fun getLocationButton(): HeaderLocationButton = checkNotNull(locationButton)

    fun getThreadController(): ThreadController = host.getModel().getHost().getThreadController()

    /** Sizes the location button to its text, at the header's top left. */
    fun update() {
        locationButton?.validate()
    }

    /** The header's "more" button, which opens the window's menu ([HeaderLocationController] wires it; the HUD adds it then). */
    val moreButton = rs.lib.mp.gl.ui.RsButton()

    /** The side of the header's square buttons, in density units. */
    val buttonSize = 48f

    /** The width of the "more" button, in pixels. */
    val buttonWidth: Float
        get() = buttonSize * requireStage().getTheme().getScale()

    /** The header's layout mode: 2 hides the "more" button. */
    var mode = 0

    /** What the header's buttons reach: the window's navigator, the header itself and its mode. */
    inner class ParentInfo {
        fun getNavigator() = host.getModel().getNavigator()
        fun getContainer(): Container = this@Header
        fun getMode(): Int = mode
    }

    fun getParentInfo() = ParentInfo()
}
