// Stand-in for the renderer (not the real engine): a skeleton shown in the display tree. It keeps
// its animation state, skin, attachments and slot colours and moves its animations on with the
// stage's ticker while it plays; nothing is drawn.
package rs.lib.mp.spine;

import java.util.HashMap;

import app.math.Vector2;
import rs.core.event.EventListener;
import rs.core.event.EventSignal;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Rectangle;
import rs.lib.mp.pixi.Renderer;
import time.Ticker;

public class SpineObject extends DisplayObject {
    private final Renderer renderer;
    private final Object spineManager;
    private SpineAnimationData stateData;
    private SpineAnimationState state = new SpineAnimationState(null);
    private final SpineSkeleton skeleton = new SpineSkeleton();
    private final HashMap<String, float[]> slotColorTransforms = new HashMap<>();
    private final HashMap<String, Integer> attachmentColors = new HashMap<>();
    private final HashMap<String, DisplayObject> slotSkeletons = new HashMap<>();
    private float defaultMix;
    private boolean playing;
    private boolean useCulling = true;
    private Ticker ticker;
    /** Dispatched before and after each update of the animations. */
    public final EventSignal<SpineObject> onPreUpdate = new EventSignal<>();
    public final EventSignal<SpineObject> onPostUpdate = new EventSignal<>();

    private final EventListener<Long> tickListener = delta -> {
        if (playing) update(delta / 1000f);
    };

    /** spineManager: the skeleton runtime's manager that the object belongs to. */
    public SpineObject(Renderer renderer, Object spineManager) {
        this.renderer = renderer;
        this.spineManager = spineManager;
    }

    /** Gives the object its animation data: it is loaded from then on. */
    void load(SpineAnimationData data) {
        stateData = data;
        state = new SpineAnimationState(data);
    }

    public Renderer getRenderer() { return renderer; }
    public Object getSpineManager() { return spineManager; }
    public boolean isLoaded() { return stateData != null; }
    public SpineAnimationData getStateData() { return stateData; }
    public SpineAnimationState getState() { return state; }
    public SpineSkeleton getSkeleton() { return skeleton; }
    public float getDefaultMix() { return defaultMix; }
    public void setDefaultMix(float value) { defaultMix = value; }
    public boolean isPlaying() { return playing; }
    public void setPlaying(boolean value) { playing = value; }
    public boolean isUseCulling() { return useCulling; }
    public boolean getUseCulling() { return useCulling; }
    public void setUseCulling(boolean value) { useCulling = value; }

    /** Plays name on the track now, or after what the track already has queued. */
    public SpineTrackEntry setAnimation(int trackIndex, String name, boolean loop, boolean queued) {
        return queued ? state.addAnimation(trackIndex, name, loop, 0f) : state.setAnimation(trackIndex, name, loop);
    }

    public SpineTrackEntry setAnimation(int trackIndex, String name, boolean loop) {
        return state.setAnimation(trackIndex, name, loop);
    }

    /** Moves the animations on by dt seconds. */
    public void update(float dt) {
        onPreUpdate.dispatch(this);
        state.update(dt);
        onPostUpdate.dispatch(this);
    }

    public void setSlotColorTransform(String slot, float[] transform) {
        slotColorTransforms.put(slot, transform);
    }

    /** combine: the transform also takes the object's own colour transform; kept as given here. */
    public void setSlotColorTransform(String slot, float[] transform, boolean combine) {
        slotColorTransforms.put(slot, transform);
    }

    public float[] getSlotColorTransform(String slot) {
        return slotColorTransforms.get(slot);
    }

    public void setAttachment(String slot, String attachment) {
        skeleton.setAttachment(slot, attachment);
    }

    /** Tints the attachment in the slot, 0xRRGGBB. */
    public void setAttachmentColor(String slot, int color) {
        attachmentColors.put(slot, color);
    }

    public Integer getAttachmentColor(String slot) {
        return attachmentColors.get(slot);
    }

    /** The bone's position in the skeleton's space. */
    public Vector2 getBonePosition(String bone) {
        SpineBone b = skeleton.findBone(bone);
        return new Vector2(b.getWorldX(), b.getWorldY());
    }

    /**
     * The bone's position at that time of what track 0 plays. The stand-in reads no animation, so
     * it has every bone rise one unit per second of the animation: a caller that scales a motion
     * by a bone's travel (a root-motion bone) gets a finite scale.
     */
    public Vector2 getBonePosition(String bone, float time) {
        Vector2 p = getBonePosition(bone);
        return new Vector2(p.data[0], p.data[1] + time);
    }

    public void setBonePosition(String bone, Vector2 p) {
        SpineBone b = skeleton.findBone(bone);
        b.setX(p.data[0]);
        b.setY(p.data[1]);
    }

    /**
     * Shows another skeleton (or actor) in the slot, placed by the bone with the given mass,
     * scale, angle, start offset (sx, sy), offset (x, y) and blend; discardSlot hides what the
     * slot showed before. The stand-in keeps which object each slot shows.
     */
    public void attachSkeletonToSlot(String slot, String bone, float mass, float scale, float angle, float sx, float sy,
                                     float x, float y, float mixDuration, boolean discardSlot, DisplayObject obj) {
        slotSkeletons.put(slot, obj);
    }

    public void removeSkeletonFromSlot(String slot) {
        slotSkeletons.remove(slot);
    }

    public DisplayObject getSlotSkeleton(String slot) {
        return slotSkeletons.get(slot);
    }

    public void setToSetupPose() {
        skeleton.setToSetupPose();
    }

    /** The skeleton's bounds; the stand-in has no geometry, so they are empty. */
    public Rectangle getBounds(int mode) {
        return new Rectangle();
    }

    /** Takes over another object's loaded data, skin and attachments. */
    public void copyFrom(SpineObject other) {
        if (other.stateData != null) {
            SpineAnimationData data = new SpineAnimationData();
            data.copyFrom(other.stateData);
            load(data);
        }
        skeleton.copyFrom(other.skeleton);
        defaultMix = other.defaultMix;
    }

    @Override
    protected void doStageAdded() {
        ticker = getStage().getTicker();
        ticker.onTick.add(tickListener);
    }

    @Override
    protected void doStageRemoved() {
        if (ticker != null) ticker.onTick.remove(tickListener);
        ticker = null;
    }

    @Override
    protected void doDispose() {
        state.clearTracks();
        onPreUpdate.removeAll();
        onPostUpdate.removeAll();
    }

    /** Tints the attachment in the slot with an RGBA colour, kept as 0xAARRGGBB. */
    public void setAttachmentColor(String slot, app.math.Color color) {
        setAttachmentColor(slot, Math.round(color.a * 255) << 24 | Math.round(color.r * 255) << 16
                | Math.round(color.g * 255) << 8 | Math.round(color.b * 255));
    }

    private boolean showSkeleton;
    private String skeletonFile;

    /** Whether the bones are drawn over the skeleton (nothing is drawn here). */
    public boolean isShowSkeleton() { return showSkeleton; }
    public void setShowSkeleton(boolean value) { showSkeleton = value; }

    /** Picks which skeleton file of the loaded set the object shows. */
    public String getSkeletonFile() { return skeletonFile; }
    public void setSkeleton(String file) { skeletonFile = file; }
}
