/*
 * A control item wrapping a plain RsButton that serves as a non-interactive "Weather forecast"
 * label. Once it is added, it applies the stage's medium font, sets the translated text and
 * validates the button.
 */
package app.hud

import app.localization.Localizer
import rs.lib.mp.ui.ControlItem
import rs.lib.mp.gl.ui.RsButton

class WeatherForecastButton : ControlItem(createButton()) {
    protected override fun doAdded() {
        val fontStyle = requireStage().uiManager.fontManager.mediumStyle
        val button = control as RsButton
        button.setFontStyle(fontStyle)
        var group = button.label
        group.setText(Localizer.translate("Weather forecast"))
        button.setInteractive(false)
        button.validate()
    }

    companion object {
        private fun createButton(): RsButton {
            return RsButton()
        }
    }
}
