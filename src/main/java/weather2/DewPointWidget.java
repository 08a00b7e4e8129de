/*
 * A text widget that shows the forecast dew point. Its label is created lazily from the landscape
 * under the [dewPoint] key, and the inherited update writes the formatted dew point into it.
 */
package weather2;

import app.forecast.ForecastFormatter;

import kotlin.Lazy;
import kotlin.LazyKt;

import label.TextLabel;

public final class DewPointWidget extends TextWidget {
    private final Lazy label;

    public DewPointWidget() {
        label = LazyKt.lazy(() -> createLabel(this));
    }

    @Override
    protected TextLabel getTextView() {
        return (TextLabel) label.getValue();
    }

    private static final TextLabel createLabel(DewPointWidget widget) {
        return widget.getLandscape().createTextLabel("[dewPoint]");
    }

    @Override
    public String getText() {
        return ForecastFormatter.formatDewPoint(getLandscape().model.forecast);
    }
}
