package app.hud

import rs.lib.mp.gl.ui.RsButton
import view.AppView
import widget.UiContainer

/** The tablet HUD's home panel: the "Set as Home" button for the shown location; [onAction] tells of its taps. */
class HomeTvPanel(view: AppView) : UiContainer() {
    private val button = HomeTvButton(view.landscapeWindow().gameView)
    val onAction: rs.core.event.EventSignal<RsButton> get() = button.onClick

    init {
        addChild(button)
    }

    override fun doLayout() {
        button.setHeight(getHeight())
        button.validate()
        setSize(Math.max(getMinWidth(), button.getWidth()), getHeight(), false)
    }
}
