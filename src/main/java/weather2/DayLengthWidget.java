/*
 * A text widget that shows the day length described from the landscape model. Its label is created
 * lazily from the landscape under the [dayLength] key, and the inherited update writes getText
 * into it.
 */
package weather2;

import app.moment.weather.MomentSunInfo;

import kotlin.Lazy;
import kotlin.LazyKt;

import label.TextLabel;

public final class DayLengthWidget extends TextWidget {
    private final Lazy label;

    public DayLengthWidget() {
        label = LazyKt.lazy(() -> createLabel(this));
    }

    @Override
    protected TextLabel getTextView() {
        return (TextLabel) label.getValue();
    }

    private static final TextLabel createLabel(DayLengthWidget widget) {
        return widget.getLandscape().createTextLabel("[dayLength]");
    }

    @Override
    public String getText() {
        return MomentSunInfo.describeDayLength(getLandscape().model);
    }
}
