/*
 * Shows the current weather's precipitation chance as a title label and a percentage value side by
 * side in a padded container, which the owning LandscapeHud positions. The constructor builds both
 * labels, starts the container hidden, subscribes to the location weather's refresh-requested
 * signal and runs update once. Each signal and each refresh() call reruns update, which decides
 * visibility and then fills in the texts. A change in visibility calls the screen's
 * invalidateLayout so the host lays out again. unsubscribe removes the signal listener and is
 * meant to run when the host is disposed.
 */
package app.hud

import config.AppFlags
import geometry.DebugFlags
import text.TextFormat as FontStyle
import numbers.DimensionConverter
import rs.lib.mp.gl.ui.RsButton
import layout.HorizontalLayout
import app.localization.Localizer
import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.ui.ContentContainer as Box
import rs.lib.mp.ui.LayoutContainer

class PrecipitationChance(private val screen: LandscapeHud) {

    /**
     * Kept in a field so that unsubscribe removes the same listener instance that init adds to the
     * signal.
     */
    private val updateListener = object : EventListener<rs.core.event.DeltaEvent> {
        override fun onEvent(value: rs.core.event.DeltaEvent) {
            update()
        }
    }

    private val titleLabel: RsButton
    private val valueLabel: RsButton
    private val container: Box

    init {
        val uiManager = screen.requireStage().getUiManager()
        val scale = uiManager.getIntScale()
        val fontStyles = uiManager.getFontStyles()
        val hBox = HorizontalLayout()

        val content = LayoutContainer(hBox)

        val btn = RsButton()
        btn.setName("RsButtonTransparent")
        titleLabel = btn
        titleLabel.setInteractive(false)
        titleLabel.init()
        titleLabel.setMinHeight(0F)
        // Tablets get the large font and other devices the medium one; the value label reuses
        // whichever style is chosen here.
        var fontStyle: FontStyle = fontStyles.getLarge()
        if (!AppFlags.isTablet()) {
            fontStyle = fontStyles.getMedium()
        }
        titleLabel.getTextField().setFontStyle(fontStyle)
        content.addChild(titleLabel)

        val vBtn = RsButton()
        vBtn.setName("RsButtonTransparent")
        valueLabel = vBtn
        valueLabel.init()
        valueLabel.setMinHeight(0F)
        valueLabel.setMinWidth(0F)
        valueLabel.getTextField().setFontStyle(fontStyle)
        content.addChild(valueLabel)

        val container = Box(content)
        this.container = container
        container.setName("precipitationChance")

        container.setInteractive(false)
        container.setFocusable(false)
        container.setVisible(false)
        // Padding is four times the integer UI scale on both axes, so a scale of 2 gives 8 on each
        // side.
        val pz = scale * 4.0F
        container.setPaddingX(pz)
        container.setPaddingY(pz)
        screen.getView().getModel().getLocationWeather().getRefreshRequestedEventSignal().add(updateListener)
        container.setVisible(false)
        // The container starts hidden, so the first update calls invalidateLayout only if it turns
        // the container visible.
        update()
    }

    private fun update() {
        val view = screen.getView()
        val weather = view.getModel().getLocationWeather().current.weather
        val chance = weather.precipitationChance

        // The box is hidden when the chance is NaN, in demo or clean-screen mode, while a live
        // transition is pending, or while the screen reports any pending count.
        val visible = !chance.isNaN() &&
            !DebugFlags.isDemo &&
            !DebugFlags.isCleanScreen &&
            !view.getModel().getMomentController().isLiveTransitionPending() &&
            screen.getPendingCount() == 0
        // Visibility is set and layout invalidated only on an actual change, so repeated refreshes
        // with the same result do not relayout.
        if (container.isVisible() != visible) {
            container.setVisible(visible)
            screen.invalidateLayout()
        }
        // While the box is hidden, the label texts are left as they were.
        if (!visible) return

        // "snowAndRain" reuses the rain title, and any other precipitation string, including an
        // unrecognised one, gets the generic title.
        val titleText = when (weather.precipitation) {
            "snow" -> Localizer.translate("Snow chance")
            "rain" -> Localizer.translate("Rain chance")
            "snowAndRain" -> Localizer.translate("Rain chance")
            else -> Localizer.translate("Precipitation chance")
        }
        titleLabel.setText(titleText)

        // The chance is a fraction, so 0.35 is formatted as 35.0 and then followed by a percent
        // sign.
        val percent = DimensionConverter.format(chance * 100) + "%"
        valueLabel.setText(percent)
    }

    fun unsubscribe() {
        screen.getView().getModel().getLocationWeather().getRefreshRequestedEventSignal().remove(updateListener)
    }

    fun getContainer(): Box = container

    fun refresh() {
        update()
    }
}
