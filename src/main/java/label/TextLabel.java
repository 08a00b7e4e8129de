package label;

import ca.DropShadow;
import widget.UiContainer;
import text.TextField;
import text.TextFormat;

/**
 * A text field as a widget: it takes the text's size plus padding. Its colour and alpha may come
 * from the theme, under the keys given with setColorMaterial and setAlphaMaterial.
 */
public class TextLabel extends UiContainer {
    private final TextField textField;
    private String colorKey;
    private String alphaKey;
    private DropShadow shadow;

    public TextLabel() {
        this(new TextField());
    }

    public TextLabel(TextFormat format) {
        this(new TextField(format));
    }

    private TextLabel(TextField textField) {
        this.textField = textField;
        addChild(textField);
    }

    public TextField getTextField() { return textField; }

    public String getText() { return textField.getText(); }

    public void setText(String value) {
        textField.setText(value);
        invalidate();
    }

    public void setFontStyle(TextFormat value) {
        textField.setFontStyle(value);
        invalidate();
    }

    public void setTextColor(int value) {
        colorKey = null;
        textField.setColor(value);
    }

    public void setMultColor(int value) {
        textField.setMultColor(value);
    }

    /** The alignment of the text's lines, as the text field takes it. */
    public int getAlignment() { return textField.getAlign(); }
    public void setAlignment(int value) { textField.setAlign(value); }

    public DropShadow getShadow() { return shadow; }
    public void setShadow(DropShadow value) { shadow = value; }

    public void setColorMaterial(String key) { colorKey = key; invalidate(); }
    public void setAlphaMaterial(String key) { alphaKey = key; invalidate(); }

    /** Takes the theme's text colour and alpha. */
    public void setup() {
        setColorMaterial("color");
        setAlphaMaterial("alpha");
    }

    @Override
    protected void doLayout() {
        Number color = colorKey != null ? findValue(colorKey) : null;
        if (color != null) textField.setColor(color.intValue());
        Number alpha = alphaKey != null ? findValue(alphaKey) : null;
        if (alpha != null) textField.setAlpha(alpha.floatValue());
        textField.setX(getPaddingLeft());
        textField.setY(getPaddingTop());
        setSize(fitWidth(textField.getWidth() + getPaddingLeft() + getPaddingRight()),
                fitHeight(textField.getHeight() + getPaddingTop() + getPaddingBottom()), false);
    }
}
