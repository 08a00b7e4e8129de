package styles;

/** A named text style drawn at a scale of the base font size. */
public class TextStyle {
    private final String name;
    private final float scale;

    public TextStyle(String name, float scale) {
        this.name = name;
        this.scale = scale;
    }

    public String getName() { return name; }
    public float getScale() { return scale; }
}
