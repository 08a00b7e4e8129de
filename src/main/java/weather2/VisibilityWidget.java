/*
 * A text widget that shows forecast visibility. Its label is created lazily from the landscape
 * under the [visibility] key. The inherited update writes the formatted visibility into it and
 * reapplies colours.
 */
package weather2;

import app.forecast.ForecastFormatter;

import kotlin.Lazy;
import kotlin.LazyKt;

import label.TextLabel;

public final class VisibilityWidget extends TextWidget {
    private final Lazy label;

    public VisibilityWidget() {
        label = LazyKt.lazy(() -> createLabel(this));
    }

    @Override
    protected TextLabel getTextView() {
        return (TextLabel) label.getValue();
    }

    private static final TextLabel createLabel(VisibilityWidget widget) {
        return widget.getLandscape().createTextLabel("[visibility]");
    }

    @Override
    public String getText() {
        return ForecastFormatter.formatVisibility(getLandscape().model.forecast);
    }
}
