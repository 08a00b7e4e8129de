package rs.lib.mp.gl.ui;

import rs.lib.mp.pixi.DisplayObject;
import widget.UiContainer;

/**
 * The background of a widget: a rectangle of one colour and alpha, stretched over the widget.
 * The colour and alpha are fixed values or, where a key is set and the fixed alpha is NaN, the
 * theme's values under the keys. A pressed or selected widget shows the pressed or selected
 * colour where one is set; a highlighted skin is fully opaque.
 */
public class AlphaSkin extends DisplayObject {
    private float width;
    private float height;
    private String backgroundColorKey = "backgroundColor";
    private String backgroundAlphaKey = "backgroundAlpha";
    private int backgroundColor;
    private float backgroundAlpha = Float.NaN;
    private Integer pressedColor;
    private Integer selectedColor;
    private Integer borderColor;
    private boolean pressed;
    private boolean selected;
    private boolean highlighted;

    public void setSize(float w, float h) {
        width = w;
        height = h;
    }

    @Override
    protected float getLocalWidth() { return width; }

    @Override
    protected float getLocalHeight() { return height; }

    public void setBackgroundColorKey(String value) { backgroundColorKey = value; }
    public void setBackgroundAlphaKey(String value) { backgroundAlphaKey = value; }
    public void setBackgroundColor(int value) { backgroundColor = value; }
    public void setBackgroundAlpha(float value) { backgroundAlpha = value; }

    /** A fixed background colour, in place of the theme's. */
    public int getColor() { return backgroundColor; }

    public void setColor(int value) {
        backgroundColor = value;
        backgroundColorKey = null;
    }

    public void setPressedColor(Integer value) { pressedColor = value; }
    public void setSelectedColor(Integer value) { selectedColor = value; }
    public Integer getBorderColor() { return borderColor; }
    public void setBorderColor(Integer value) { borderColor = value; }

    /** The widget's state, which picks the colour. */
    public void setPressed(boolean value) { pressed = value; }
    public void setSelected(boolean value) { selected = value; }

    public boolean isHighlighted() { return highlighted; }
    public void highlight() { highlighted = true; }
    public void unhighlight() { highlighted = false; }
    public void startHighlight() { highlight(); }
    public void stopHighlight() { unhighlight(); }
    public void startAnimation() { highlight(); }
    public void stopAnimation() { unhighlight(); }

    /** The colour drawn now. */
    public int getBackgroundColor() {
        if (pressed && pressedColor != null) return pressedColor;
        if (selected && selectedColor != null) return selectedColor;
        if (backgroundColorKey != null) {
            Number v = lookup(backgroundColorKey);
            if (v != null) return v.intValue();
        }
        return backgroundColor;
    }

    /** The alpha drawn now: the fixed alpha, else the theme's under the key, else 0. */
    public float getBackgroundAlpha() {
        if (highlighted) return 1f;
        if (!Float.isNaN(backgroundAlpha)) return backgroundAlpha;
        if (backgroundAlphaKey != null) {
            Number v = lookup(backgroundAlphaKey);
            if (v != null) return v.floatValue();
        }
        return 0f;
    }

    private Number lookup(String key) {
        return getParent() instanceof UiContainer ? ((UiContainer) getParent()).findValue(key) : null;
    }
}
