/*
 * A text widget that shows the forecast description. Its label is created lazily from the
 * landscape under the [description] key. On each inherited update, the formatted description from
 * the model's forecast becomes the label text.
 */
package weather2;

import app.forecast.ForecastFormatter;

import kotlin.Lazy;
import kotlin.LazyKt;

import label.TextLabel;

public final class DescriptionWidget extends TextWidget {
    private final Lazy label;

    public DescriptionWidget() {
        label = LazyKt.lazy(() -> createLabel(this));
    }

    @Override
    protected TextLabel getTextView() {
        return (TextLabel) label.getValue();
    }

    private static final TextLabel createLabel(DescriptionWidget widget) {
        return widget.getLandscape().createTextLabel("[description]");
    }

    @Override
    public String getText() {
        return ForecastFormatter.formatDescription(getLandscape().model.forecast);
    }
}
