package app.hud

import current.CurrentWeatherPanel
import forecast.ForecastSource
import layout.HorizontalLayout
import rs.core.event.EventListener
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.ui.LayoutContainer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * The tablet HUD's forecast: the conditions now, then a cell for each day of the forecast source
 * with its lowest and highest temperature, in the unit system in use. It is also the HUD's forecast
 * panel controller (the phone's forecast list, [getOrCreateView]).
 */
class ForecastController(
    hud: LandscapeHud,
    private val currentPanel: CurrentWeatherPanel?,
    private val source: ForecastSource?,
) : ForecastPanelController(hud.createForecastBar()) {
    private val panel = LayoutContainer(HorizontalLayout())
    private val days = LayoutContainer(HorizontalLayout())
    private val listener = EventListener<rs.core.event.DeltaEvent> { update() }
    private val unitsListener = EventListener<Any?> { update() }

    init {
        if (currentPanel != null) panel.addChild(currentPanel)
        panel.addChild(days)
        source?.onChange?.add(listener)
        units.UnitSystems.onChange.add(unitsListener)
        update()
    }

    fun getPanel(): LayoutContainer = panel

    fun getContainer(): LayoutContainer = panel

    private fun update() {
        val source = source ?: return
        days.removeChildren()
        val format = SimpleDateFormat("EEE")
        format.timeZone = TimeZone.getTimeZone("GMT")
        val system = units.UnitSystems.get()
        for (day in source.getDays()) {
            val cell = TopBarController.label()
            cell.setText(format.format(Date(day.start)) + " " + system.formatTemperature(day.high) + "/" + system.formatTemperature(day.low))
            days.addChild(cell)
        }
        panel.invalidate()
    }

    override fun dispose() {
        source?.onChange?.remove(listener)
        units.UnitSystems.onChange.remove(unitsListener)
        panel.dispose()
        super.dispose()
    }
}
