/*
 * Turns pointer drags on a display object into a panel offset that snaps between evenly spaced
 * states. A press adds a drag listener on the stage, and the release removes it, picks the nearest
 * state and starts a linear animation driven by the stage ticker. Every offset change goes through
 * setOffset, which notifies onOffsetChange. A press stops any running animation, and detach ends
 * both the drag and the animation.
 */
package gesture;

import rs.core.event.EventListener;
import rs.core.event.EventSignal;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.MotionEvent;
import rs.lib.mp.pixi.Stage;

/**
 * Drags a panel between states. The offsets run from 0 down to minus the max offset: state k of
 * n lies at -(min + k * (max - min) / (n - 1)), so state 0 is the top. A press on the attached
 * object starts a drag along the direction (1 vertical, 2 horizontal) that moves the offset,
 * kept between the first and last states unless overshoot is on; the release snaps to the
 * nearest state ({@link #getOnSnap()}), animates there and then tells {@link #getOnComplete()}.
 */
public class SwipeController {
    /**
     * Fires on release with the chosen state, before the snap animation starts.
     */
    private final EventSignal<SwipeEvent> onSnap = new EventSignal<>();
    public final EventSignal<Object> onOffsetChange = new EventSignal<>();
    /**
     * Fires when each animation ends, also when animate jumps straight to the end.
     */
    private final EventSignal<Object> onComplete = new EventSignal<>();
    /**
     * 1 reads the pointer's y and 2 its x, through along.
     */
    private int direction = 1;
    private int dragMode;
    /**
     * setStateCount keeps this at 1 or more; with one state every state offset is -minOffset.
     */
    private int stateCount = 2;
    private float minOffset;
    private float maxOffset;
    private long animationDuration;
    private boolean overshoot = true;
    private boolean expanded;
    /**
     * Changes only in setState and when an animation to a state finishes, never during a drag.
     */
    private int state;
    private float offset;
    private DisplayObject target;
    /**
     * Non-null only while a drag is in progress; isDragging and invalidate read it as the drag
     * flag.
     */
    private Stage dragStage;
    private float dragStart;
    private float dragStartOffset;
    /**
     * Non-null only while the tick listener is added to this stage's ticker.
     */
    private Stage animStage;
    private float animFrom;
    private float animTo;
    /**
     * -1 marks an offset animation, which leaves state unchanged.
     */
    private int animState = -1;
    private long animElapsed;

    /**
     * Kept in fields so that the same listener instance can later be removed from its signal.
     */
    private final EventListener<MotionEvent> pressListener = this::onPress;
    private final EventListener<MotionEvent> dragListener = this::onDrag;
    private final EventListener<Long> tickListener = this::onTick;

    public EventSignal<SwipeEvent> getOnSnap() { return onSnap; }
    public EventSignal<Object> getOnComplete() { return onComplete; }

    public void setDirection(int value) { direction = value; }
    public int getDragMode() { return dragMode; }
    public void setDragMode(int value) { dragMode = value; }
    public void setStateCount(int value) { stateCount = Math.max(1, value); }
    public float getMaxOffset() { return maxOffset; }
    public void setMaxOffset(float value) { maxOffset = value; }
    public void setMinOffset(float value) { minOffset = value; }
    public void setInitialOffset(float value) { offset = value; }
    public void setAnimationDuration(long value) { animationDuration = value; }
    public void setOvershoot(boolean value) { overshoot = value; }
    public boolean getExpanded() { return expanded; }
    public boolean isExpanded() { return expanded; }
    public void setExpanded(boolean value) { expanded = value; }
    public float getOffset() { return offset; }
    public int getState() { return state; }

    /** The offset of state k. */
    public float stateOffset(int k) {
        // Example: min 0, max 300 and 3 states give a step of 150 and offsets 0, -150 and -300.
        float step = stateCount > 1 ? (maxOffset - minOffset) / (stateCount - 1) : 0f;
        return -(minOffset + k * step);
    }

    /** Moves to state k at once. */
    public void setState(int k) {
        stopAnimation();
        state = k;
        setOffset(stateOffset(k));
    }

    /** Puts the offset back on the current state, after the offsets changed. */
    public void invalidate() {
        // Skipped during a drag or an animation, so that the pointer or the animation keeps
        // control of the offset.
        if (dragStage == null && animStage == null) setOffset(stateOffset(state));
    }

    public void animateToState(int k) {
        animate(stateOffset(k), k);
    }

    public void animateToOffset(float value) {
        animate(value, -1);
    }

    public void attach(DisplayObject value) {
        // Detaching first keeps the press listener on one object at a time.
        detach();
        target = value;
        value.onMotion.add(pressListener);
    }

    public void detach() {
        endDrag();
        stopAnimation();
        if (target != null) target.onMotion.remove(pressListener);
        target = null;
    }

    public void setOffset(float value) {
        offset = value;
        onOffsetChange.dispatch(this);
    }

    private float along(MotionEvent e) {
        return direction == 2 ? e.getX() : e.getY();
    }

    private void onPress(MotionEvent e) {
        // Ignores events other than a press, a second press during a drag, and a target that is
        // not on a stage.
        if (!e.isDown() || dragStage != null || target.getStage() == null) return;
        stopAnimation();
        dragStage = target.getStage();
        dragStart = along(e);
        dragStartOffset = offset;
        // Moves are followed on the whole stage, so the drag goes on after the pointer leaves the
        // target.
        dragStage.onMotion.add(dragListener);
    }

    private void onDrag(MotionEvent e) {
        if (e.isMove()) {
            // The offset follows the pointer's travel since the press: start offset -150, pressed
            // at 400, now at 350, gives -200.
            float v = dragStartOffset + along(e) - dragStart;
            // When max is at least min, the last state has the lowest offset and state 0 the
            // highest, so v stays between them.
            if (!overshoot) v = Math.max(stateOffset(stateCount - 1), Math.min(stateOffset(0), v));
            setOffset(v);
        } else if (e.isUp() || e.isCanceled()) {
            endDrag();
            int nearest = 0;
            // Strict comparison keeps the lower state on ties. With offsets 0, -150 and -300 and
            // an offset of -80, the distances are 80, 70 and 220, so the panel snaps to state 1.
            for (int k = 1; k < stateCount; k++) {
                if (Math.abs(stateOffset(k) - offset) < Math.abs(stateOffset(nearest) - offset)) nearest = k;
            }
            // Inverted when the snap leaves the state that was held before the drag.
            onSnap.dispatch(new SwipeEvent(nearest, nearest != state));
            animateToState(nearest);
        }
    }

    private void endDrag() {
        if (dragStage != null) dragStage.onMotion.remove(dragListener);
        dragStage = null;
    }

    private void animate(float to, int toState) {
        stopAnimation();
        animFrom = offset;
        animTo = to;
        animState = toState;
        animElapsed = 0;
        Stage stage = target != null ? target.getStage() : null;
        // Without a stage, without a duration, or when the offset is already there, the animation
        // finishes at once, so onComplete still fires.
        if (stage == null || animationDuration <= 0 || to == offset) {
            finishAnimation();
            return;
        }
        animStage = stage;
        stage.getTicker().onTick.add(tickListener);
    }

    private void onTick(Long delta) {
        animElapsed += delta;
        // The last tick lands exactly on animTo through finishAnimation instead of interpolating
        // past it.
        if (animElapsed >= animationDuration) {
            stopAnimation();
            finishAnimation();
            return;
        }
        // Example: from -300 to 0 over 300 ms, after 100 ms the offset is -200.
        setOffset(animFrom + (animTo - animFrom) * animElapsed / animationDuration);
    }

    private void finishAnimation() {
        if (animState >= 0) state = animState;
        setOffset(animTo);
        onComplete.dispatch(this);
    }

    private void stopAnimation() {
        // Removes the listener from the stage it was added to, even if the target has since moved
        // to another stage.
        if (animStage != null) animStage.getTicker().onTick.remove(tickListener);
        animStage = null;
    }

    /** Whether a pointer is dragging the target now. */
    public boolean isDragging() {
        return dragStage != null;
    }
}
