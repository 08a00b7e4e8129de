/*
 * Builds four text formats in the default font once, at construction, with point sizes 12, 16, 20
 * and 18 multiplied by the scale and rounded; every getter returns one of these shared objects,
 * and the medium format is also the default.
 */
package rs.lib.mp.gl.ui;

import fonts.FontRegistry;
import text.TextFormat;

/** The text formats of a stage's widgets, sized by its UI scale. */
public class FontManager {
    private final TextFormat small;
    private final TextFormat medium;
    private final TextFormat large;
    private final TextFormat title;

    /**
     * At scale 1.5 the sizes are 18, 24, 30 and 27, in the order small, medium, large, title.
     */
    public FontManager(float scale) {
        String font = FontRegistry.INSTANCE.getDefaultFont();
        small = new TextFormat(font, Math.round(12 * scale));
        medium = new TextFormat(font, Math.round(16 * scale));
        large = new TextFormat(font, Math.round(20 * scale));
        title = new TextFormat(font, Math.round(18 * scale));
    }

    public TextFormat getDefaultStyle() { return medium; }
    public TextFormat getMedium() { return medium; }
    public TextFormat getMediumStyle() { return medium; }
    public TextFormat mediumFontStyle() { return medium; }
    public TextFormat getMediumFont() { return medium; }
    public TextFormat getLarge() { return large; }
    public TextFormat getTitleFormat() { return title; }
    public TextFormat getSummaryFormat() { return small; }
}
