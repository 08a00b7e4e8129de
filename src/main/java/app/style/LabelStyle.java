/*
 * A text style that only forwards its text and scale to TextStyle.
 */
package app.style;

import styles.TextStyle;

public final class LabelStyle extends TextStyle {
    public LabelStyle(String text, float scale) {
        super(text, scale);
    }
}
