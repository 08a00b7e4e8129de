/*
 * A labelled slider that turns a press and drag into a value. A press in doMotion registers
 * dragListener on the stage's motion signal, sets state to 1, fires onPress and moves the value to
 * the pointer at once. onDrag then calls follow for each move, and on release or cancel it
 * unregisters from the same stage, sets state back to 0 and fires onRelease. follow maps the
 * pointer's x across the padded track to a value between min and max. setValue rounds it when the
 * slider is discrete, clamps it, and on a real change rewrites the caption and fires onChange.
 */
package gui;

import rs.core.event.EventListener;
import rs.core.event.EventSignal;
import rs.lib.mp.pixi.MotionEvent;
import rs.lib.mp.pixi.Stage;
import text.TextField;
import text.TextFormat;
import widget.UiContainer;

/**
 * A slider: a caption ("label: value", the value written by the formatter) over a track. A press
 * on it makes its state 1 ({@link #onPress}); dragging sets the value from the pointer's place
 * along the track, rounded where the slider is discrete ({@link #onChange}); the release makes
 * the state 0 again ({@link #onRelease}). It is 200 units wide (scaled) unless given a width.
 */
public class RsSlider extends UiContainer {
    /** Writes a value for the caption. */
    public abstract static class Formatter {
        public abstract String format(float n);
    }

    public final EventSignal<RsSlider> onChange = new EventSignal<>();
    public final EventSignal<RsSlider> onPress = new EventSignal<>();
    public final EventSignal<RsSlider> onRelease = new EventSignal<>();
    private final TextField caption = new TextField();
    /**
     * The listener is kept in a field so that onDrag can remove the same object that doMotion
     * added.
     */
    private final EventListener<MotionEvent> dragListener = this::onDrag;
    private Formatter formatter;
    private String label = "";
    private float value;
    private float min;
    private float max = 1f;
    private boolean discrete;
    private int state;
    /**
     * This is non-null only while a drag runs, which lets doMotion ignore a second press.
     */
    private Stage dragStage;

    public RsSlider() {
        setInteractive(true);
        addChild(caption);
    }

    public float value() { return value; }
    public float getValue() { return value; }

    public void setValue(float v) {
        if (discrete) v = Math.round(v);
        // Clamping comes after rounding, so a fractional min or max can still give a value that is
        // not whole.
        v = Math.max(min, Math.min(max, v));
        // An unchanged value sends no event, so pointer moves inside one rounded step fire
        // nothing.
        if (v == value) return;
        value = v;
        updateCaption();
        onChange.dispatch(this);
    }

    /**
     * These setters neither clamp nor round the current value; they take effect from the next
     * setValue.
     */
    public void setMin(float v) { min = v; }
    public void setMax(float v) { max = v; }
    public void setDiscrete(boolean v) { discrete = v; }

    /** 1 while pressed, else 0. */
    public int state() { return state; }
    public int getState() { return state; }

    public void setLabel(String v) {
        label = v == null ? "" : v;
        updateCaption();
    }

    public void setFormatter(Formatter v) {
        formatter = v;
        updateCaption();
    }

    public void setFontStyle(TextFormat v) {
        caption.setFontStyle(v);
        invalidate();
    }

    private void updateCaption() {
        String v = formatter != null ? formatter.format(value) : String.valueOf(value);
        // For example, the label "Size" with value 2 and no formatter gives "Size: 2.0".
        caption.setText(label.isEmpty() ? v : label + ": " + v);
        invalidate();
    }

    private float trackHeight() { return 24 * getUiScale(); }

    @Override
    protected void doLayout() {
        caption.setX(getPaddingLeft());
        caption.setY(getPaddingTop());
        float w = fitWidth(200 * getUiScale());
        // The height is the vertical padding, the caption and the track; at UI scale 2 the track
        // adds 48.
        setSize(w, fitHeight(getPaddingTop() + caption.getHeight() + trackHeight() + getPaddingBottom()), false);
    }

    @Override
    protected void doMotion(MotionEvent e) {
        if (!e.isDown() || dragStage != null || getStage() == null) return;
        dragStage = getStage();
        // Listening on the stage keeps moves and the release arriving after the pointer leaves the
        // slider.
        dragStage.onMotion.add(dragListener);
        state = 1;
        onPress.dispatch(this);
        follow(e);
    }

    private void onDrag(MotionEvent e) {
        if (e.isMove()) {
            follow(e);
        } else if (e.isUp() || e.isCanceled()) {
            // The stage saved at the press is used here, so the listener is removed from the stage
            // it was added to.
            dragStage.onMotion.remove(dragListener);
            dragStage = null;
            state = 0;
            onRelease.dispatch(this);
        }
    }

    private void follow(MotionEvent e) {
        float[] p = globalToLocal(new float[]{e.getX(), e.getY()}, new float[2]);
        float track = getLocalWidth() - getPaddingLeft() - getPaddingRight();
        // A track with no width would divide by zero, so the value is left as it is.
        if (track <= 0) return;
        // Example: local width 220 with padding 10 on each side gives a track of 200. A pointer at
        // x 60 gives 50/200 = 0.25, which is 2.5 for a range of 0 to 10, or 3 when discrete.
        // Points beyond either end give min or max.
        float f = Math.max(0f, Math.min(1f, (p[0] - getPaddingLeft()) / track));
        setValue(min + f * (max - min));
    }
}
