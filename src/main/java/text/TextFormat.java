package text;

/**
 * A font and its size in pixels. The line height is 1.25 times the size, and a character is on
 * average half the size wide: text is measured with these numbers.
 */
public class TextFormat {
    private final String font;
    private final float size;

    public TextFormat(String font, int size) {
        this.font = font;
        this.size = size;
    }

    public String getFont() {
        return font;
    }

    public float getSize() {
        return size;
    }

    public float getLineHeight() {
        return size * 1.25f;
    }

    /** The width of one line of text set in this format. */
    public float measure(String text) {
        return text.length() * size * 0.5f;
    }
}
