/*
 * A text widget that shows sunrise and sunset times from the forecast. Its label comes lazily from
 * LabelFactory using the landscape's text format, rather than a keyed landscape label.
 */
package weather2;

import app.forecast.ForecastFormatter;

import kotlin.Lazy;
import kotlin.LazyKt;

import label.LabelFactory;
import label.TextLabel;

public final class SunTimesWidget extends TextWidget {
    private final Lazy label;

    public SunTimesWidget() {
        label = LazyKt.lazy(() -> createLabel(this));
    }

    @Override
    protected TextLabel getTextView() {
        return (TextLabel) label.getValue();
    }

    private static final TextLabel createLabel(SunTimesWidget widget) {
        return LabelFactory.INSTANCE.create(widget.getLandscape().getTextFormat());
    }

    @Override
    public String getText() {
        // Both formatting flags are passed as false.
        return ForecastFormatter.formatSunTimes(getLandscape().model.forecast, false, false);
    }
}
