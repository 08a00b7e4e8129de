/*
 * A text widget that shows the forecast humidity. Its label is created lazily from the landscape
 * under the [humidity] key, and the inherited update writes the formatted humidity into it.
 */
package weather2;

import app.forecast.ForecastFormatter;

import kotlin.Lazy;
import kotlin.LazyKt;

import label.TextLabel;

public final class HumidityWidget extends TextWidget {
    private final Lazy label;

    public HumidityWidget() {
        label = LazyKt.lazy(() -> createLabel(this));
    }

    @Override
    protected TextLabel getTextView() {
        return (TextLabel) label.getValue();
    }

    private static final TextLabel createLabel(HumidityWidget widget) {
        return widget.getLandscape().createTextLabel("[humidity]");
    }

    @Override
    public String getText() {
        return ForecastFormatter.formatHumidity(getLandscape().model.forecast);
    }
}
