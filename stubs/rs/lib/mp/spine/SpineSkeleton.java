// Stand-in for the renderer (not the real engine): a skeleton's skin, bones and the attachment
// each slot shows. Bones and slots come into being when they are first named.
package rs.lib.mp.spine;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class SpineSkeleton {
    private String skin;
    private final LinkedHashMap<String, SpineBone> bones = new LinkedHashMap<>();
    private final HashMap<String, String> attachments = new HashMap<>();

    public String getSkin() { return skin; }

    public void setSkin(String name) { skin = name; }

    /** Shows the named attachment in the slot; "" or null shows none. */
    public void setAttachment(String slot, String attachment) {
        attachments.put(slot, attachment == null ? "" : attachment);
    }

    public String getAttachment(String slot) {
        return attachments.get(slot);
    }

    public SpineBone findBone(String name) {
        SpineBone b = bones.get(name);
        if (b == null) {
            b = new SpineBone(name);
            bones.put(name, b);
        }
        return b;
    }

    /** Bones back to their setup place; the skin's own attachments back in their slots. */
    public void setToSetupPose() {
        for (SpineBone b : bones.values()) b.setToSetupPose();
        attachments.clear();
    }

    void copyFrom(SpineSkeleton other) {
        skin = other.skin;
        attachments.clear();
        attachments.putAll(other.attachments);
    }
}
