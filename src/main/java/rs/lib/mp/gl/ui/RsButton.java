/*
 * Lays out a button's icon and label, turns pointer presses into a three-valued state and clicks,
 * and takes colours from style keys. A press found by doMotion subscribes to the whole stage's
 * motion events, so a release outside the button is still seen; onPointer unsubscribes, works out
 * whether the release was over the button, and clicks. doLayout runs on validation after any
 * invalidate(), applying the keyed colours and then sizing and centring the content. The skin's
 * pressed and selected flags follow the button's state and selection.
 */
package rs.lib.mp.gl.ui;

import java.util.Map;

import rs.core.event.EventListener;
import rs.core.event.EventSignal;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.MotionEvent;
import rs.lib.mp.pixi.Sprite;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.Texture;
import widget.UiContainer;
import text.TextField;
import text.TextFormat;

/**
 * A button: an icon and a label over an {@link AlphaSkin}, sized to them plus padding (a round
 * button is as wide as it is high), the icon left of the label, or above it in layout mode 1.
 * A pointer pressed on it makes its state 2 (pressed); released over it, state 1 and a click;
 * released elsewhere or cancelled, state 0. A click toggles a toggleable button, then runs
 * {@link #doClick()} and dispatches {@link #onClick}. The style name ("round-button",
 * "transparent-round-button"..., else the name) picks the round shape and a transparent background.
 */
public class RsButton extends UiContainer {
    public final EventSignal<RsButton> onClick = new EventSignal<>();
    /**
     * These aliases are the same signal object as onClick, so a listener added through any of them
     * hears every click.
     */
    public final EventSignal<RsButton> clickSignal = onClick;
    public final EventSignal<RsButton> onAction = onClick;
    public final EventSignal<RsButton> onTap = onClick;
    public final EventSignal<RsButton> onStateChange = new EventSignal<>();
    public final EventSignal<RsButton> stateListeners = onStateChange;

    private final TextField textField = new TextField();
    private final Props props = new Props();
    private DisplayObject icon;
    private float iconSize = Float.NaN;
    private String iconColorKey;
    private String colorKey;
    private String alphaKey;
    private String styleName;
    private int state;
    private int layoutMode;
    private int styleType;
    private boolean round;
    private boolean compact;
    private boolean flat;
    private boolean toggleable;
    private boolean selected;
    private Stage pressStage;

    private final EventListener<MotionEvent> releaseListener = this::onPointer;

    public RsButton() {
        setInteractive(true);
        setSkin(new AlphaSkin());
        addChild(textField);
        setPadding(8 * getUiScale());
    }

    // style

    public String getStyleName() { return styleName; }
    public void setStyleName(String value) { styleName = value; }
    public void setStyle(String value) { setStyleName(value); }

    public int getStyleType() { return styleType; }
    public void setStyleType(int value) { styleType = value; }

    /** Applies the style to the skin: round and transparent as its name says. */
    public void init() {
        // The name stands in only when no style name is set, and a matched word only turns its
        // flag on, never off.
        String style = getStyleName() != null ? getStyleName() : getName();
        if (style == null) return;
        String s = style.toLowerCase();
        // Matching is on substrings of the lowercased name, so "transparent-round-button" makes
        // the button both round and flat.
        if (s.contains("round")) setRound(true);
        if (s.contains("transparent")) setFlat(true);
    }

    public void build() { init(); }
    public void initSkin() { init(); }
    public void initDefaultSkin() { init(); }

    public boolean isRound() { return round; }

    public void setRound(boolean value) {
        round = value;
        invalidate();
    }

    /** A compact button has half the padding. */
    public void setCompact(boolean value) {
        compact = value;
        // Eight padding units match the constructor's default, so turning compact off restores it.
        setPadding((value ? 4 : 8) * getUiScale());
    }

    public boolean isCompact() { return compact; }

    /** A flat button has no background. */
    public void setFlat(boolean value) {
        flat = value;
        if (getSkin() instanceof AlphaSkin) {
            AlphaSkin skin = (AlphaSkin) getSkin();
            // Flat drops the alpha key and fixes alpha at 0; unflat restores the key and NaN, so
            // the skin reads the theme's alpha again.
            skin.setBackgroundAlphaKey(value ? null : "backgroundAlpha");
            skin.setBackgroundAlpha(value ? 0f : Float.NaN);
        }
    }

    public boolean isFlat() { return flat; }

    public void setAlphaSkinEnabled(boolean value) {
        // Does nothing when the skin already matches the request, so an existing AlphaSkin and its
        // settings are kept; disabling leaves the button without a skin.
        if (value == getSkin() instanceof AlphaSkin) return;
        setSkin(value ? new AlphaSkin() : null);
    }

    public int getLayoutMode() { return layoutMode; }

    public void setLayoutMode(int value) {
        layoutMode = value;
        invalidate();
    }

    public Props getProps() { return props; }

    /** Style values of this button, before the theme's. */
    @Override
    public Number findValue(String key) {
        Map<String, Object> style = props.style;
        // Only a Number in the props style overrides; a key that is missing or holds another type
        // falls through to the inherited lookup.
        if (style != null && style.get(key) instanceof Number) return (Number) style.get(key);
        return super.findValue(key);
    }

    // label

    public TextField getTextField() { return textField; }
    public TextField textField() { return textField; }
    public TextField getLabel() { return textField; }
    public TextField label() { return textField; }
    public TextField getTextLayout() { return textField; }

    public String getText() { return textField.getText(); }

    public void setText(String value) {
        textField.setText(value);
        invalidate();
    }

    public void setLabel(String value) { setText(value); }
    public void setTitle(String value) { setText(value); }

    public TextFormat getFont() { return textField.getFormat(); }
    public void setFont(TextFormat value) { setFontStyle(value); }

    public void setFontStyle(TextFormat value) {
        textField.setFontStyle(value);
        invalidate();
    }

    public void setTextColor(int value) {
        colorKey = null;
        textField.setColor(value);
    }

    /** The theme keys of the label's colour and alpha. */
    public void setColorKey(String value) { colorKey = value; invalidate(); }
    public void setAlphaKey(String value) { alphaKey = value; invalidate(); }
    public void setTextEffect(String value) { setColorKey(value); }

    /** The theme key of the background's alpha. */
    public void setBackgroundEffect(String value) {
        if (getSkin() instanceof AlphaSkin) {
            ((AlphaSkin) getSkin()).setBackgroundAlphaKey(value);
            ((AlphaSkin) getSkin()).setBackgroundAlpha(Float.NaN);
        }
    }

    // icon

    public DisplayObject getIcon() { return icon; }

    public void setIcon(DisplayObject value) {
        // Setting the same object again returns at once, so it is not removed and re-added.
        if (icon == value) return;
        if (icon != null) removeChild(icon);
        icon = value;
        if (value != null) addChild(value);
        invalidate();
    }

    public void setIcon(Texture value) {
        setIcon(value == null ? null : new Sprite(value));
    }

    public Texture getIconTexture() {
        return icon instanceof Sprite ? ((Sprite) icon).getTexture() : null;
    }

    public void setIconTexture(Texture value) { setIcon(value); }

    /** The icon where it is a sprite. */
    public Sprite iconImage() {
        return icon instanceof Sprite ? (Sprite) icon : null;
    }

    /** Scales the icon so that its longer side is this long. */
    public void setIconSize(float value) {
        iconSize = value;
        invalidate();
    }

    public String getIconColorKey() { return iconColorKey; }

    public void setIconColorKey(String value) {
        iconColorKey = value;
        invalidate();
    }

    // size

    public float getFixedWidth() { return getExplicitWidth(); }
    public void setFixedWidth(float value) { setWidth(value); }
    public float getFixedHeight() { return getExplicitHeight(); }
    public void setFixedHeight(float value) { setHeight(value); }

    public void update() { validate(); }

    public void layout() {
        invalidate();
        validate();
    }

    @Override
    protected void doLayout() {
        // Colours are applied before measuring, on every layout pass.
        applyColors();
        if (icon != null && !Float.isNaN(iconSize)) {
            // The scale is reset first so the size read next is unscaled; an icon of 32 by 16 with
            // iconSize 24 gets scale 0.75, and a zero-sized icon keeps scale 1.
            icon.setScale(1f);
            float longer = Math.max(icon.getWidth(), icon.getHeight());
            if (longer > 0) icon.setScale(iconSize / longer);
        }
        boolean hasIcon = icon != null && icon.isVisible();
        boolean hasText = !textField.getText().isEmpty();
        textField.setVisible(hasText);
        float iconW = hasIcon ? icon.getWidth() : 0f;
        float iconH = hasIcon ? icon.getHeight() : 0f;
        float gap = hasIcon && hasText ? 4 * getUiScale() : 0f;
        float padX = getPaddingLeft() + getPaddingRight();
        float padY = getPaddingTop() + getPaddingBottom();
        if (hasText && !Float.isNaN(getMaxWidth())) {
            // In horizontal mode the icon and gap share the width with the text: with maxWidth
            // 200, padding 8 per side, a 24 wide icon and a gap of 4, the label may be at most 156
            // wide.
            textField.setMaxWidth(getMaxWidth() - padX - (layoutMode == 1 ? 0f : iconW + gap));
        }
        float textW = hasText ? textField.getWidth() : 0f;
        float textH = hasText ? textField.getHeight() : 0f;
        boolean vertical = layoutMode == 1;
        // With a 24 by 24 icon, 50 by 20 text, scale 1 and padding 8, horizontal content is 78 by
        // 24 and the size asked for is 94 by 40.
        float contentW = vertical ? Math.max(iconW, textW) : iconW + gap + textW;
        float contentH = vertical ? iconH + gap + textH : Math.max(iconH, textH);
        float w = fitWidth(contentW + padX);
        float h = fitHeight(contentH + padY);
        // A round button becomes square with the larger side, but only when neither width nor
        // height was set explicitly.
        if (round && Float.isNaN(getExplicitWidth()) && Float.isNaN(getExplicitHeight())) w = h = Math.max(w, h);
        setSize(w, h, false);
        // The content block is centred; each part is then centred across the block in vertical
        // mode, or vertically within it in horizontal mode.
        float x0 = (w - contentW) / 2;
        float y0 = (h - contentH) / 2;
        if (vertical) {
            if (hasIcon) place(icon, x0 + (contentW - iconW) / 2, y0);
            place(textField, x0 + (contentW - textW) / 2, y0 + iconH + gap);
        } else {
            if (hasIcon) place(icon, x0, y0 + (contentH - iconH) / 2);
            place(textField, x0 + iconW + gap, y0 + (contentH - textH) / 2);
        }
    }

    private static void place(DisplayObject o, float x, float y) {
        // The pivot offset, scaled like the object, is added so the object lands by its layout
        // corner wherever its pivot is.
        o.setX(x + o.getPivotX() * o.getScaleX());
        o.setY(y + o.getPivotY() * o.getScaleY());
    }

    private void applyColors() {
        Number color = colorKey != null ? findValue(colorKey) : null;
        if (color != null) textField.setColor(color.intValue());
        Number alpha = alphaKey != null ? findValue(alphaKey) : null;
        if (alpha != null) textField.setAlpha(alpha.floatValue());
        Number iconValue = iconColorKey != null ? findValue(iconColorKey) : null;
        // A Float value is taken as the icon's alpha; any other number is a colour, and it applies
        // only to a sprite icon.
        if (iconValue instanceof Float && icon != null) icon.setAlpha(iconValue.floatValue());
        else if (iconValue != null && icon instanceof Sprite) ((Sprite) icon).setColor(iconValue.intValue());
    }

    // state and clicks

    /** 0 up, 1 released over the button, 2 pressed. */
    public int getState() { return state; }

    protected void setState(int value) {
        // A repeated value returns before the skin is touched, so onStateChange fires only on real
        // changes.
        if (state == value) return;
        state = value;
        // The skin shows its pressed colour only in state 2.
        if (getSkin() instanceof AlphaSkin) ((AlphaSkin) getSkin()).setPressed(value == 2);
        onStateChange.dispatch(this);
    }

    public boolean isToggleable() { return toggleable; }
    public void setToggleable(boolean value) { toggleable = value; }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean value) {
        selected = value;
        if (getSkin() instanceof AlphaSkin) ((AlphaSkin) getSkin()).setSelected(value);
    }

    public boolean isActive() { return selected; }
    public void setActive(boolean value) { setSelected(value); }

    /** What a click does, before the click signal. */
    protected void doClick() {
    }

    private void performClick() {
        // Toggling comes first, so doClick and click listeners already see the new selection.
        if (toggleable) setSelected(!selected);
        doClick();
        onClick.dispatch(this);
    }

    @Override
    protected void doMotion(MotionEvent e) {
        // The state 2 check keeps a second down event from subscribing the release listener twice.
        if (!isInteractive() || !e.isDown() || state == 2 || getStage() == null) return;
        pressStage = getStage();
        pressStage.onMotion.add(releaseListener);
        setState(2);
    }

    private void onPointer(MotionEvent e) {
        // Moves and other events during a press are ignored; only an up or a cancel ends it.
        if (!e.isUp() && !e.isCanceled()) return;
        // The press ends before the state changes, so the listener is gone even if a click
        // listener throws.
        endPress();
        float[] p = globalToLocal(new float[]{e.getX(), e.getY()}, new float[2]);
        // The point must lie in [0, width) by [0, height) in local units and pass acceptsTouch; a
        // cancel never counts as over.
        boolean over = !e.isCanceled() && acceptsTouch(e) && p[0] >= 0 && p[1] >= 0 && p[0] < getLocalWidth() && p[1] < getLocalHeight();
        setState(over ? 1 : 0);
        if (over) performClick();
    }

    private void endPress() {
        if (pressStage != null) pressStage.onMotion.remove(releaseListener);
        pressStage = null;
    }

    @Override
    protected void doStageRemoved() {
        // Leaving the stage mid-press unsubscribes from the stage the press began on and returns
        // to state 0 without a click.
        endPress();
        setState(0);
        super.doStageRemoved();
    }

    /** The button's own style values and label. */
    public final class Props {
        private Map<String, Object> style;

        public void setStyle(Map<String, Object> value) {
            style = value;
            // Invalidating makes the next layout read the new style values through findValue.
            invalidate();
        }

        public void setLabel(String value) {
            setText(value);
        }
    }
}
