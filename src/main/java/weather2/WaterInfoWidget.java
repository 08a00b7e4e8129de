/*
 * A text widget that shows water information from the current forecast conditions. It is hidden
 * when forecast data or those conditions are invalid.
 */
package weather2;

import app.forecast.Forecast;
import app.forecast.ForecastFormatter;

import app.localization.Localizer;

import kotlin.Lazy;
import kotlin.LazyKt;

import label.TextLabel;

import weather.Conditions;

public final class WaterInfoWidget extends TextWidget {
    private final Lazy label;

    public WaterInfoWidget() {
        label = LazyKt.lazy(() -> createLabel(this));
    }

    @Override
    protected TextLabel getTextView() {
        return (TextLabel) label.getValue();
    }

    private static final TextLabel createLabel(WaterInfoWidget widget) {
        return widget.getLandscape().createTextLabel("[water]");
    }

    @Override
    public void update() {
        Forecast forecast = getLandscape().model.forecast;
        boolean hasData = forecast.hasData && forecast.current.conditions.isValid();
        // Visibility must be set before super.update, since getText checks it and returns a
        // question mark when the label is hidden.
        getTextView().setVisible(hasData);
        super.update();
    }

    @Override
    public String getText() {
        if (!getTextView().isVisible()) {
            return "?";
        }
        Forecast forecast = getLandscape().model.forecast;
        Conditions conditions = forecast.current.conditions;
        // The text is the localized Water label, a space, then formatWater output for the forecast
        // and current conditions with both flags false.
        return Localizer.localize("Water") + " " + ForecastFormatter.formatWater(forecast, conditions, false, false);
    }
}
