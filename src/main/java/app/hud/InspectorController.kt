/*
 * Keeps the HUD's top panel in step with the location weather: each refresh request sets the
 * panel's current weather and invalidates the inspector panel, which holds the top panel as its
 * only child and takes its height. The presenter opens or folds the inspector's details. The
 * listener is held in a field so that dispose can remove that same instance from the signal.
 */
package app.hud

import rs.core.event.EventListener
import widget.UiContainer

/**
 * The tablet HUD's inspector: the HUD's top panel (the weather indicator with the inspector's
 * details under it) showing the location's weather. Minimized, the details fold away.
 */
class InspectorController(private val hud: LandscapeHud) {
    private val topPanel = hud.getTopPanel()
    private val panel = InspectorPanel()
    private val presenter = Presenter()
    private val listener = EventListener<rs.core.event.DeltaEvent> { update() }

    /**
     * Subscribes first and then updates once, so the panel shows the weather at once and then
     * follows every later refresh.
     */
    init {
        hud.getView().getModel().getLocationWeather().getRefreshRequestedEventSignal().add(listener)
        update()
    }

    private fun update() {
        topPanel.setWeather(hud.getView().getModel().getLocationWeather().current.weather)
        panel.invalidate()
    }

    fun getPanel(): InspectorPanel = panel

    fun getPresenter(): Presenter = presenter

    fun dispose() {
        hud.getView().getModel().getLocationWeather().getRefreshRequestedEventSignal().remove(listener)
        panel.dispose()
    }

    inner class Presenter {
        fun setMinimized(value: Boolean) {
            // Minimized means the folder is closed, hence the negation.
            topPanel.getInspectorFolder().setOpen(!value)
        }
    }

    inner class InspectorPanel : UiContainer() {
        init {
            addChild(topPanel)
        }

        fun setHorizontalPadding(value: Int) = setPaddingX(value.toFloat())

        override fun doLayout() {
            topPanel.validate()
            topPanel.setX(getPaddingLeft())
            // The width is kept as set from outside; only the height comes from the validated top
            // panel.
            setSize(getWidth(), topPanel.getHeight(), false)
        }
    }
}
