package controls;

import android.content.res.Resources;

import rs.core.event.Event;
import rs.core.event.EventListener;
import rs.core.event.EventSignal;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.MotionEvent;
import rs.lib.mp.pixi.Stage;

/**
 * Scrolls a row of equal items sideways: the position runs from 0 (first item at the start) down
 * to the min position, where the last item ends at the view's end. A drag on the target that
 * goes past a small slop is a swipe: it moves the position, and {@link #isSwiping()} holds from
 * then until the next press, so that the release is not also taken as a tap.
 */
public class SwipeController {
    public final EventSignal<Event> scrollSignal = new EventSignal<>();
    private String name;
    private boolean interactive = true;
    private boolean clipEnabled;
    private boolean bounce;
    private boolean inertia = true;
    private int columns;
    private float itemSize;
    private float gap;
    private int visibleCount;
    private float viewLength;
    private float position;
    private boolean swiping;
    private DisplayObject target;
    private Stage dragStage;
    private float dragStart;
    private float dragStartPosition;

    private final EventListener<MotionEvent> pressListener = this::onPress;
    private final EventListener<MotionEvent> dragListener = this::onDrag;

    public String getName() { return name; }
    public void setName(String value) { name = value; }
    public void setInteractive(boolean value) { interactive = value; }
    public boolean getClipEnabled() { return clipEnabled; }
    public void setClipEnabled(boolean value) { clipEnabled = value; }
    public boolean getBounce() { return bounce; }
    public void setBounce(boolean value) { bounce = value; }
    public void setInertia(boolean value) { inertia = value; }
    public void setColumns(int value) { columns = value; }
    public void setItemSize(float value) { itemSize = value; }
    public void setGap(float value) { gap = value; }
    public int getVisibleCount() { return visibleCount; }
    public void setVisibleCount(int value) { visibleCount = value; }
    public void setViewLength(float value) { viewLength = value; }
    public boolean isSwiping() { return swiping; }
    public float getPosition() { return position; }

    public void setPosition(float value) {
        if (position == value) return;
        position = value;
        scrollSignal.dispatch(new Event("scroll"));
    }

    /** Where the last item ends at the end of the view; 0 where all items fit. */
    public float getMinPosition() {
        float content = columns * itemSize + Math.max(0, columns - 1) * gap;
        return Math.min(0f, viewLength - content);
    }

    public void setTarget(DisplayObject value) {
        if (target != null) target.onMotion.remove(pressListener);
        target = value;
        if (value != null) value.onMotion.add(pressListener);
    }

    /** Ends a drag and goes back to the start. */
    public void reset() {
        endDrag();
        swiping = false;
        setPosition(0f);
    }

    public void dispose() {
        setTarget(null);
        endDrag();
        scrollSignal.removeAll();
    }

    private void onPress(MotionEvent e) {
        if (!e.isDown() || !interactive || dragStage != null || target.getStage() == null) return;
        swiping = false;
        dragStage = target.getStage();
        dragStart = e.getX();
        dragStartPosition = position;
        dragStage.onMotion.add(dragListener);
    }

    private void onDrag(MotionEvent e) {
        if (e.isMove()) {
            float dx = e.getX() - dragStart;
            if (!swiping && Math.abs(dx) < 8 * Resources.getSystem().getDisplayMetrics().density) return;
            swiping = true;
            setPosition(clamp(dragStartPosition + dx));
        } else if (e.isUp() || e.isCanceled()) {
            endDrag();
        }
    }

    private float clamp(float value) {
        return Math.max(getMinPosition(), Math.min(0f, value));
    }

    private void endDrag() {
        if (dragStage != null) dragStage.onMotion.remove(dragListener);
        dragStage = null;
    }
}
