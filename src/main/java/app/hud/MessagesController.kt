package app.hud

import rs.core.event.EventListener
import view.AppView
import widget.UiContainer

/**
 * The tablet HUD's messages: the location's weather error, when its load failed, under the top
 * bar at the height the layout gives ([setTop]).
 */
class MessagesController(private val view: AppView) {
    private val container = UiContainer()
    private val label = TopBarController.label()
    private val listener = EventListener<rs.core.event.DeltaEvent> { update() }

    init {
        container.addChild(label)
        view.getModel().getLocationWeather().getRefreshRequestedEventSignal().add(listener)
        update()
    }

    private fun update() {
        val error = view.getModel().getLocationWeather().current.weather.error
        label.setVisible(error != null)
        if (error != null) label.setText(error.message ?: "")
        container.invalidate()
    }

    fun getView(): UiContainer = container

    fun dispose() {
        view.getModel().getLocationWeather().getRefreshRequestedEventSignal().remove(listener)
    }

    fun setTop(value: Float) {
        container.setY(value)
    }
}
