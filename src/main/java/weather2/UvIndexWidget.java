/*
 * A text widget for the UV index that is hidden when the forecast lacks data or a valid UV value.
 */
package weather2;

import app.forecast.Forecast;

import app.localization.Localizer;

import kotlin.Lazy;
import kotlin.LazyKt;

import label.TextLabel;

public final class UvIndexWidget extends TextWidget {
    private final Lazy label;

    public UvIndexWidget() {
        label = LazyKt.lazy(() -> createLabel(this));
    }

    @Override
    protected TextLabel getTextView() {
        return (TextLabel) label.getValue();
    }

    private static final TextLabel createLabel(UvIndexWidget widget) {
        return widget.getLandscape().createTextLabel("[uvIndex]");
    }

    @Override
    public void update() {
        Forecast forecast = getLandscape().model.forecast;
        // Visibility is set before super.update because getText reads it. When the label is
        // hidden, its text becomes a question mark.
        boolean hasData = forecast.hasData && forecast.uvIndex.isValid();
        getTextView().setVisible(hasData);
        super.update();
    }

    @Override
    public String getText() {
        if (!getTextView().isVisible()) {
            return "?";
        }
        int value = getLandscape().model.forecast.uvIndex.value;
        // For a UV value of 7, the text is the localized UV index label, a space, then 7.
        return Localizer.localize("UV index") + " " + value;
    }
}
