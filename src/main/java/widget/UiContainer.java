package widget;

import android.content.res.Resources;

import geometry.Platform;
import kotlin.Unit;
import rs.core.event.Event;
import rs.core.event.EventSignal;
import rs.core.thread.ThreadController;
import rs.lib.mp.gl.ui.AlphaSkin;
import rs.lib.mp.gl.ui.UiTheme;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.InteractionEvent;
import rs.lib.mp.pixi.MotionEvent;
import rs.lib.mp.pixi.Stage;

/**
 * The base of the widgets: a container with a size of its own, laid out on demand. invalidate()
 * marks the layout stale (and the enclosing widgets with it) and, on a stage, asks for a
 * validate() at the next frame; validate() runs doLayout() once per invalidation. The size comes
 * from setWidth/setHeight, or from doLayout through setSize; a change of size is told on
 * {@link #onResize}. A skin, if any, is the first child and is stretched over the whole size.
 * Pointer events reach {@link #doMotion} unless this widget or an enclosing one refuses them in
 * {@link #canHandleTouch}.
 */
public class UiContainer extends Container {
    public final EventSignal<Event> onResize = new EventSignal<>();
    public final EventSignal<Event> onSizeChange = onResize;
    public final EventSignal<Object> onAddedToStage = new EventSignal<>();

    private float width;
    private float height;
    private float explicitWidth = Float.NaN;
    private float explicitHeight = Float.NaN;
    private float minWidth;
    private float minHeight;
    private float maxWidth = Float.NaN;
    private float paddingLeft;
    private float paddingTop;
    private float paddingRight;
    private float paddingBottom;
    private boolean invalid = true;
    private boolean validationRequested;
    private boolean focusable;
    private boolean focused;
    private DisplayObject skin;
    private UiTheme theme;

    public UiContainer() {
        onMotion.add(this::onMotionEvent);
    }

    public UiContainer(DisplayObject skin) {
        this();
        if (skin != null) setSkin(skin);
    }

    // size

    @Override
    protected float getLocalWidth() {
        return width;
    }

    @Override
    protected float getLocalHeight() {
        return height;
    }

    public void setWidth(float value) {
        explicitWidth = value;
        setSize(value, height, true);
    }

    public void setHeight(float value) {
        explicitHeight = value;
        setSize(width, value, true);
    }

    /** The width given with setWidth, NaN where the widget sizes itself. */
    public float getExplicitWidth() {
        return explicitWidth;
    }

    public float getExplicitHeight() {
        return explicitHeight;
    }

    public void setSize(float w, float h) {
        setSize(w, h, true);
    }

    /** Sets the current size; a change is told on onResize, and makes a new layout where asked. */
    public void setSize(float w, float h, boolean invalidate) {
        if (w == width && h == height) return;
        width = w;
        height = h;
        if (skin instanceof AlphaSkin) ((AlphaSkin) skin).setSize(w, h);
        if (invalidate) invalidate();
        onResize.dispatch(new Event("resize"));
    }

    public float getMinWidth() { return minWidth; }
    public float minWidth() { return minWidth; }

    public void setMinWidth(float value) {
        if (minWidth == value) return;
        minWidth = value;
        invalidate();
    }

    public float getMinHeight() { return minHeight; }
    public float minHeight() { return minHeight; }

    public void setMinHeight(float value) {
        if (minHeight == value) return;
        minHeight = value;
        invalidate();
    }

    public float getMaxWidth() { return maxWidth; }

    public void setMaxWidth(float value) {
        if (Float.compare(maxWidth, value) == 0) return;
        maxWidth = value;
        invalidate();
    }

    /** The widest this widget may grow: its max width, or no limit. */
    public float getMaxWidthLimit() {
        return Float.isNaN(maxWidth) ? Float.POSITIVE_INFINITY : maxWidth;
    }

    /** Keeps a measured size within the min and max sizes and under an explicit size. */
    protected float fitWidth(float measured) {
        if (!Float.isNaN(explicitWidth)) return explicitWidth;
        return Math.min(Math.max(measured, minWidth), getMaxWidthLimit());
    }

    protected float fitHeight(float measured) {
        if (!Float.isNaN(explicitHeight)) return explicitHeight;
        return Math.max(measured, minHeight);
    }

    // padding

    public float getPadding() { return paddingLeft; }

    public void setPadding(float value) {
        paddingLeft = paddingTop = paddingRight = paddingBottom = value;
        invalidate();
    }

    public void setPaddingX(float value) {
        paddingLeft = paddingRight = value;
        invalidate();
    }

    public void setPaddingY(float value) {
        paddingTop = paddingBottom = value;
        invalidate();
    }

    public float getPaddingLeft() { return paddingLeft; }
    public float getPaddingTop() { return paddingTop; }
    public float getPaddingRight() { return paddingRight; }
    public float getPaddingBottom() { return paddingBottom; }

    public void setPaddingLeft(float value) { paddingLeft = value; invalidate(); }
    public void setPaddingTop(float value) { paddingTop = value; invalidate(); }
    public void setPaddingRight(float value) { paddingRight = value; invalidate(); }
    public void setPaddingBottom(float value) { paddingBottom = value; invalidate(); }

    // layout

    public boolean isInvalid() {
        return invalid;
    }

    /** Marks the layout stale, and the enclosing widgets' too. */
    public void invalidate() {
        if (invalid) return;
        invalid = true;
        if (getParent() instanceof UiContainer) ((UiContainer) getParent()).invalidate();
        requestValidation();
    }

    public void validate() {
        if (!invalid) return;
        invalid = false;
        doLayout();
        if (skin instanceof AlphaSkin) ((AlphaSkin) skin).setSize(width, height);
    }

    public void applyLayout() {
        validate();
    }

    /** Places the children and sets the size. */
    protected void doLayout() {
    }

    private void requestValidation() {
        Stage stage = getStage();
        if (stage == null || validationRequested) return;
        validationRequested = true;
        stage.getRenderer().addAction(() -> {
            validationRequested = false;
            if (!isDisposed()) validate();
            return Unit.INSTANCE;
        });
    }

    /** A widget shown or hidden changes the layout around it. */
    @Override
    public void setVisible(boolean value) {
        if (value == isVisible()) return;
        super.setVisible(value);
        if (getParent() instanceof UiContainer) ((UiContainer) getParent()).invalidate();
    }

    @Override
    public DisplayObject addChildAt(DisplayObject child, int index) {
        DisplayObject c = super.addChildAt(child, index);
        invalidate();
        return c;
    }

    @Override
    public DisplayObject removeChild(DisplayObject child) {
        DisplayObject c = super.removeChild(child);
        invalidate();
        return c;
    }

    // skin and theme

    public DisplayObject getSkin() { return skin; }
    public DisplayObject skin() { return skin; }

    /** The skin is the first child, under the content. */
    public void setSkin(DisplayObject value) {
        if (skin == value) return;
        if (skin != null) removeChild(skin);
        skin = value;
        if (value != null) {
            addChildAt(value, 0);
            if (value instanceof AlphaSkin) ((AlphaSkin) value).setSize(width, height);
        }
        invalidate();
    }

    /** The theme given with setTheme, else the stage's. */
    public UiTheme getTheme() {
        if (theme != null) return theme;
        Stage stage = getStage();
        return stage != null ? stage.getTheme() : null;
    }

    public void setTheme(UiTheme value) {
        theme = value;
        invalidate();
    }

    /** A colour or alpha under key: this widget's own style, else its theme's; null if none. */
    public Number findValue(String key) {
        UiTheme t = getTheme();
        return t == null ? null : t.getValue(key);
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        if (invalid) requestValidation();
        onAddedToStage.dispatch(this);
    }

    public EventSignal<Object> getOnAddedToStage() {
        return onAddedToStage;
    }

    // focus, touch and thread

    public boolean isFocusable() { return focusable; }
    public boolean getFocusable() { return focusable; }
    public void setFocusable(boolean value) { focusable = value; }

    public boolean isFocused() { return focused; }

    public void setFocused(boolean value) {
        focused = value && focusable;
    }

    /** Touchable is interactive: the widget takes pointer events. */
    public boolean getTouchable() { return isInteractive(); }
    public void setTouchable(boolean value) { setInteractive(value); }

    /** The UI scale of the stage, or of the screen while the widget is on none. */
    protected float getUiScale() {
        Stage stage = getStage();
        return stage != null ? stage.getUiManager().getScale() : Resources.getSystem().getDisplayMetrics().density;
    }

    /** The thread of the stage the widget is on, else the current one. */
    public ThreadController getThreadController() {
        Stage stage = getStage();
        return stage != null ? stage.getThreadController() : Platform.INSTANCE.getThreadController();
    }

    /** Whether the widget takes this pointer event now; an enclosing widget may refuse it too. */
    protected boolean canHandleTouch(InteractionEvent e) {
        return isVisible() && !isDisposed();
    }

    /** A pointer event on this widget that it and the widgets around it accept. */
    protected void doMotion(MotionEvent e) {
    }

    /** Whether this widget and every widget around it take the pointer event now. */
    protected boolean acceptsTouch(MotionEvent e) {
        InteractionEvent ie = new InteractionEvent(this, e);
        for (DisplayObject o = this; o != null; o = o.getParent()) {
            if (o instanceof UiContainer && !((UiContainer) o).canHandleTouch(ie)) return false;
        }
        return true;
    }

    private void onMotionEvent(MotionEvent e) {
        if (e.getTarget() != null && e.getTarget() != this && !isInteractive()) return;
        if (acceptsTouch(e)) doMotion(e);
    }
}
