/*
 * A text widget that shows the forecast feels-like temperature. Its label is created lazily from
 * the landscape under the [feelsLike] key, and the inherited update writes the formatted value.
 */
package weather2;

import app.forecast.ForecastFormatter;

import kotlin.Lazy;
import kotlin.LazyKt;

import label.TextLabel;

public final class FeelsLikeWidget extends TextWidget {
    private final Lazy label;

    public FeelsLikeWidget() {
        label = LazyKt.lazy(() -> createLabel(this));
    }

    @Override
    protected TextLabel getTextView() {
        return (TextLabel) label.getValue();
    }

    private static final TextLabel createLabel(FeelsLikeWidget widget) {
        return widget.getLandscape().createTextLabel("[feelsLike]");
    }

    @Override
    public String getText() {
        return ForecastFormatter.formatFeelsLike(getLandscape().model.forecast);
    }
}
