package app.hud

import app.forecast.WeatherModel
import app.inspector.Inspector
import app.inspector.InspectorFolder
import landscape.ui.LandscapeIndicator
import rs.lib.mp.pixi.MotionEvent
import widget.UiContainer

/**
 * The top of the HUD: the temperature [indicator], and under it the [inspector] with the weather
 * details, shown while its [inspectorFolder] is open. A tap on the indicator opens or closes the
 * folder.
 */
class TopPanel : UiContainer() {
    private val indicatorView = LandscapeIndicator()
    private val details = Inspector()
    private val folder = InspectorFolder()

    init {
        addChild(indicatorView)
        addChild(folder)
        folder.addChild(details)
        details.isVisible = false
        indicatorView.isInteractive = true
        indicatorView.onMotion.add { e: MotionEvent -> if (e.isTap) folder.tap() }
        folder.onOpenChange.add { _: Any? -> details.isVisible = folder.isOpen() }
    }

    fun getIndicator(): LandscapeIndicator = indicatorView

    fun getInspector(): Inspector = details

    fun getInspectorFolder(): InspectorFolder = folder

    /** Shows the location's weather. */
    fun setWeather(weather: WeatherModel?) {
        indicatorView.setWeather(weather)
        details.setWeather(weather)
    }

    override fun doLayout() {
        indicatorView.validate()
        details.validate()
        folder.y = indicatorView.height
        setSize(maxOf(indicatorView.width, details.width), indicatorView.height + details.height, false)
    }
}
