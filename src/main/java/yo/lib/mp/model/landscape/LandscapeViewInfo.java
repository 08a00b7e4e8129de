package yo.lib.mp.model.landscape;

import java.util.Map;

import app.json.upload.JsonHelper;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

/** One view (day, night ...) of a landscape info, with the manifest of that view once known. */
public final class LandscapeViewInfo {
    public static final String ID_NIGHT = "night";

    private final LandscapeInfo landscapeInfo;
    private String id;
    private LandscapeViewManifest manifest;

    public LandscapeViewInfo(LandscapeInfo landscapeInfo) {
        this.landscapeInfo = landscapeInfo;
    }

    public LandscapeInfo getLandscapeInfo() {
        return landscapeInfo;
    }

    /** Null for the default view. */
    public String getId() {
        return id;
    }

    public boolean getHasManifest() {
        return manifest != null;
    }

    public LandscapeViewManifest getManifest() {
        if (manifest == null) throw new IllegalStateException("View manifest missing, view=" + id);
        return manifest;
    }

    void setManifest(LandscapeViewManifest value) {
        manifest = value;
        id = value.getId();
    }

    public void readJson(JsonObject json) {
        id = JsonHelper.getString(json, "id");
    }

    public void writeJson(Map<String, JsonElement> parent) {
        JsonHelper.putString(parent, "id", id);
    }

    /** The water of a photo view: where in the photo it lies (a normalised rectangle), once known. */
    public static final class Water {
        private rs.lib.mp.pixi.Rectangle maskRect;

        public rs.lib.mp.pixi.Rectangle getMaskRect() {
            return maskRect;
        }

        public void setMaskRect(rs.lib.mp.pixi.Rectangle value) {
            maskRect = value;
        }
    }

    private Water water;

    /** The water of the view; null when its manifest has none. */
    public Water getWater() {
        if (manifest == null || manifest.getWater() == null) return null;
        if (water == null) water = new Water();
        return water;
    }
}
