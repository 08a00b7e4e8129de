package app.actor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import actor2.SpineLandscapeActor;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.Pair;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.spine.SpineTrackEntry;

/**
 * A walking actor that carries things: items shown in slots of its skeleton, and other skeleton
 * actors attached to them.
 */
public class BaseSpineActor extends SpineWalkActor {
    /** Something carried in a slot, placed by a bone. */
    public static class Attachment {
        public final String name;
        public String slot;
        public String bone;
        public float mass;
        public float scale;
        public float angBias;
        public float sx;
        public float sy;
        public float x;
        public float y;
        public float mixDuration;
        public boolean discardSlot;
        /** The actor carried, or null for an item of the skeleton's own skin. */
        public SpineLandscapeActor obj;

        public Attachment(String name, String slot, String bone, float mass, float scale, float angBias, float sx,
                          float sy, float x, float y, float mixDuration, boolean discardSlot, SpineLandscapeActor obj) {
            this.name = name;
            this.slot = slot;
            this.bone = bone;
            this.mass = mass;
            this.scale = scale;
            this.angBias = angBias;
            this.sx = sx;
            this.sy = sy;
            this.x = x;
            this.y = y;
            this.mixDuration = mixDuration;
            this.discardSlot = discardSlot;
            this.obj = obj;
        }
    }

    /** What the actor carries, by item name. */
    protected final LinkedHashMap<String, Attachment> attachments = new LinkedHashMap<>();
    private boolean headEnabled = true;
    /**
     * Animations kept in step: each frame the second of a pair takes the first's track time,
     * until the first has played out.
     */
    public final ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>> pendingTracks = new ArrayList<>();

    public BaseSpineActor(String id, SpineLandscapeActor actor, int flags, Function1<SpineWalkActor, Unit> callback) {
        super(id, actor, flags, callback);
    }

    public BaseSpineActor(String id, SpineLandscapeActor actor, int flags) {
        super(id, actor, flags);
    }

    public BaseSpineActor(String id, SpineLandscapeActor actor) {
        super(id, actor);
    }

    public LinkedHashMap<String, Attachment> getAttachments() {
        return attachments;
    }

    /** Whether the head plays animations of its own. */
    public boolean getHeadEnabled() {
        return headEnabled;
    }

    public void setHeadEnabled(boolean value) {
        headEnabled = value;
    }

    /** Carries another skeleton actor in the slot. */
    public void attachActorToSlot(String slot, String bone, float mass, float scale, float angle, float sx, float sy,
                                  float x, float y, float mixDuration, boolean discardSlot, SpineLandscapeActor actor) {
        String name = actor.getName() != null ? actor.getName() : slot;
        attachments.put(name, new Attachment(name, slot, bone, mass, scale, angle, sx, sy, x, y, mixDuration, discardSlot, actor));
        getSpineObject().attachSkeletonToSlot(slot, bone, mass, scale, angle, sx, sy, x, y, mixDuration, discardSlot, actor);
    }

    /** Carries an item of the skeleton's skin, shown in the slot. */
    public void registerAttachment(String slot, String bone, float mass, float scale, float angle, float sx, float sy,
                                   float x, float y, float mixDuration, boolean discardSlot, String itemName) {
        attachments.put(itemName, new Attachment(itemName, slot, bone, mass, scale, angle, sx, sy, x, y, mixDuration, discardSlot, null));
        getSpineObject().setAttachment(slot, itemName);
    }

    public void attachToSpine(String slot, String bone, float mass, float scale, float angle, float sx, float sy,
                              float x, float y, float mixDuration, boolean discardSlot, String itemName) {
        registerAttachment(slot, bone, mass, scale, angle, sx, sy, x, y, mixDuration, discardSlot, itemName);
    }

    /** No longer carries the item: its slot shows nothing. */
    public void removeAttachment(String itemName, String slot) {
        attachments.remove(itemName);
        getSpineObject().removeSkeletonFromSlot(slot);
        getSpineObject().setAttachment(slot, null);
    }

    /** Shows or hides the actor as its state says; called as the script starts. */
    public void refreshVisibility() {
    }

    /** Hides the actor and stops what it plays and does. */
    public void hideAndReset() {
        userObject.setVisible(false);
        resetTracks();
        stopMoving();
        getCmdQueue().clear();
    }

    @Override
    protected void onUpdate(long dt) {
        super.onUpdate(dt);
        for (Iterator<Pair<SpineTrackEntry, SpineTrackEntry>> it = pendingTracks.iterator(); it.hasNext(); ) {
            Pair<SpineTrackEntry, SpineTrackEntry> p = it.next();
            p.getSecond().setTrackTime(p.getFirst().getTrackTime());
            if (p.getFirst().isComplete()) it.remove();
        }
    }

    @Override
    protected void onEnter() {
        super.onEnter();
        refreshVisibility();
    }

    @Override
    protected void doFinish() {
        super.doFinish();
        if (shouldHideOnEnd()) hideAndReset();
    }

    /** The actor as shown. */
    public SpineLandscapeActor getDisplayObject() {
        return userObject;
    }

    public ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>> getSyncedTracks() {
        return pendingTracks;
    }
}
