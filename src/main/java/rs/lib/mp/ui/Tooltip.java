package rs.lib.mp.ui;

import label.TextLabel;
import rs.core.event.EventSignal;
import rs.lib.mp.gl.ui.AlphaSkin;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.MotionEvent;
import rs.lib.mp.pixi.Rectangle;
import timer.RsTimer;
import widget.UiContainer;

/**
 * A text bubble pointing at an anchor. State 0 before show(), 1 while shown, 2 once dismissed
 * (by dismiss() or a tap on it), 3 once its timeout ran out; each close is told on
 * {@link #dStateChanged}. setBounds places it under the anchor's rectangle (stage space), offset
 * lower by the offset, centred on the anchor and kept inside the stage.
 */
public class Tooltip extends UiContainer {
    public final EventSignal<Tooltip> dStateChanged = new EventSignal<>();
    private final TextLabel label = new TextLabel();
    private DisplayObject anchor;
    private float offset;
    private long timeoutMs;
    private RsTimer timer;
    private int state;

    public Tooltip() {
        setSkin(new AlphaSkin());
        addChild(label);
        label.setup();
        setInteractive(true);
        setPadding(8 * getUiScale());
        setVisible(false);
    }

    public int getState() { return state; }

    public void setText(String value) {
        label.setText(value);
        invalidate();
    }

    public void setOffset(float value) { offset = value; }
    public void setTimeoutMs(long value) { timeoutMs = value; }
    public DisplayObject getAnchor() { return anchor; }
    public void setAnchor(DisplayObject value) { anchor = value; }

    public void show() {
        if (state != 0) return;
        setVisible(true);
        if (timeoutMs > 0) {
            timer = new RsTimer(timeoutMs, 1);
            timer.onTick.add(t -> close(3));
            timer.start();
        }
        state = 1;
    }

    public void dismiss() {
        close(2);
    }

    private void close(int value) {
        if (state != 1) return;
        stopTimer();
        setVisible(false);
        setState(value);
    }

    private void setState(int value) {
        state = value;
        dStateChanged.dispatch(this);
    }

    private void stopTimer() {
        if (timer != null) timer.stop();
        timer = null;
    }

    /** Places the bubble for an anchor lying at bounds, in stage space. */
    public void setBounds(Rectangle bounds) {
        validate();
        float x = bounds.getX() + bounds.getWidth() / 2 - getWidth() / 2;
        float y = bounds.getY() + bounds.getHeight() + offset;
        if (getStage() != null) {
            x = Math.max(0f, Math.min(x, getStage().getWidth() - getWidth()));
        }
        float[] p = {x, y};
        Container parent = getParent();
        if (parent != null) parent.globalToLocal(p, p);
        setX(p[0]);
        setY(p[1]);
    }

    @Override
    protected void doLayout() {
        label.validate();
        label.setX(getPaddingLeft());
        label.setY(getPaddingTop());
        setSize(fitWidth(label.getWidth() + getPaddingLeft() + getPaddingRight()),
                fitHeight(label.getHeight() + getPaddingTop() + getPaddingBottom()), false);
    }

    @Override
    protected void doMotion(MotionEvent e) {
        if (e.isDown()) dismiss();
    }

    @Override
    protected void doDispose() {
        stopTimer();
        super.doDispose();
    }
}
