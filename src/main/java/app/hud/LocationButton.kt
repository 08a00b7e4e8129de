/*
 * Shows the location name from the moment model, rewritten on every change of the moment model or
 * of its location. The name is empty when the location has no main info.
 */
package app.hud

import rs.core.event.EventListener
import rs.lib.mp.gl.ui.RsButton
import view.AppView

/** The tablet HUD's button with the shown location's name; a tap opens the location. */
class LocationButton(private val view: AppView) : RsButton() {
    private var iconGap = 0f
    private val listener = EventListener<Any?> { showName() }

    init {
        setStyleName("round-button")
        init()
        view.getModel().getMomentModel().onChange.add(listener)
        view.getModel().getMomentModel().location.changeEvent.add(listener)
        showName()
    }

    fun setIconGap(value: Float) {
        iconGap = value
        invalidate()
    }

    private fun showName() {
        setText(view.getModel().getMomentModel().location.getMainInfo()?.getName() ?: "")
    }

    /**
     * Removes both subscriptions that init made, so the model stops calling showName on a disposed
     * button.
     */
    override fun doDispose() {
        view.getModel().getMomentModel().onChange.remove(listener)
        view.getModel().getMomentModel().location.changeEvent.remove(listener)
        super.doDispose()
    }
}
