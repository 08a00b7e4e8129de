/*
 * Holds the settings of one landscape view and moves them between JSON and fields: readJson fills
 * every field from a view object, and toJson builds one back in a fixed key order. Each setter
 * calls assertSeal before it changes its field. The depth object is kept twice, parsed into a
 * DepthInfo and as raw JSON. Water and parallax are kept only as raw JSON objects.
 */
package yo.lib.mp.model.landscape;

import java.util.LinkedHashMap;
import java.util.Map;

import app.json.upload.JsonHelper;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.core.thread.SealableThreadObject;

/**
 * One view of a landscape as its manifest describes it (the day photo, the night photo ...): its
 * size, horizon, sky and photo credits. Once the manifest is sealed, it changes only inside
 * modifySealed.
 */
public final class LandscapeViewManifest extends SealableThreadObject {
    private final LandscapeManifest landscapeManifest;
    private String id;
    private boolean wantSky;
    /**
     * -1 is both the readJson default and the value that toJson leaves out, so an unknown horizon
     * stays -1 through a write and a read.
     */
    private int horizonLevel = -1;
    /**
     * 0 means unset for width and height: readJson defaults them to 0 and toJson skips them when
     * 0.
     */
    private int width;
    private int height;
    private String photoAuthor;
    private String photoUrl;
    private float maskBlurRadius;
    private float maskBlurScale;
    private boolean wasSkyAutoMasked;
    private DepthInfo depthInfo;
    /**
     * The raw "depth" object as read; toJson writes this copy rather than depthInfo, so the depth
     * object goes out as it came in.
     */
    private JsonObject depthJson;
    private JsonObject water;
    private JsonObject parallax;

    public LandscapeViewManifest(LandscapeManifest landscapeManifest) {
        this.landscapeManifest = landscapeManifest;
    }

    public LandscapeManifest getLandscapeManifest() {
        return landscapeManifest;
    }

    /** Null for the default (day) view. */
    public String getId() {
        return id;
    }

    public void setId(String value) {
        assertSeal();
        id = value;
    }

    public boolean getWantSky() {
        return wantSky;
    }

    public void setWantSky(boolean value) {
        assertSeal();
        wantSky = value;
    }

    /** The horizon line in photo pixels from the top; -1 when unknown. */
    public int getHorizonLevel() {
        return horizonLevel;
    }

    public void setHorizonLevel(int value) {
        assertSeal();
        horizonLevel = value;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int value) {
        assertSeal();
        width = value;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int value) {
        assertSeal();
        height = value;
    }

    public String getPhotoAuthor() {
        return photoAuthor;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public float getMaskBlurRadius() {
        return maskBlurRadius;
    }

    public void setMaskBlurRadius(float value) {
        assertSeal();
        maskBlurRadius = value;
    }

    public float getMaskBlurScale() {
        return maskBlurScale;
    }

    public void setMaskBlurScale(float value) {
        assertSeal();
        maskBlurScale = value;
    }

    public boolean getWasSkyAutoMasked() {
        return wasSkyAutoMasked;
    }

    public void setWasSkyAutoMasked(boolean value) {
        assertSeal();
        wasSkyAutoMasked = value;
    }

    /** Null when the photo has no depth map. */
    public DepthInfo getDepthInfo() {
        return depthInfo;
    }

    /** The water of the photo, as the manifest describes it; null when there is none. */
    public JsonObject getWater() {
        return water;
    }

    /** The parallax map of the photo; null when it has none. */
    public JsonObject getParallaxInfo() {
        return parallax;
    }

    public void readJson(JsonObject json) {
        id = JsonHelper.getString(json, "id");
        wantSky = JsonHelper.getBoolean(json, "wantSky", false);
        horizonLevel = JsonHelper.getIntOrDefault(json, "horizonLevel", -1);
        width = JsonHelper.getIntOrDefault(json, "width", 0);
        height = JsonHelper.getIntOrDefault(json, "height", 0);
        photoAuthor = JsonHelper.getString(json, "photoAuthor");
        photoUrl = JsonHelper.getString(json, "photoUrl");
        maskBlurRadius = JsonHelper.getFloatOrDefault(json, "maskBlurRadius", 0f);
        maskBlurScale = JsonHelper.getFloatOrDefault(json, "maskBlurScale", 0f);
        wasSkyAutoMasked = JsonHelper.getBoolean(json, "wasSkyAutoMasked", false);
        JsonObject depth = JsonHelper.getObjectAtPath(json, "depth");
        depthJson = depth;
        // Reset before the null check, so reading a view without depth drops a DepthInfo left from
        // an earlier read instead of keeping it.
        depthInfo = null;
        if (depth != null) {
            depthInfo = new DepthInfo();
            depthInfo.readJson(depth);
        }
        // Kept as raw JSON and written back as read; LandscapeViewInfo.getWater only checks this
        // for null.
        water = JsonHelper.getObjectAtPath(json, "water");
        parallax = JsonHelper.getObjectAtPath(json, "parallax");
    }

    public JsonObject toJson() {
        // A LinkedHashMap keeps the order of the puts, so the keys come out in the order below.
        Map<String, JsonElement> map = new LinkedHashMap<>();
        JsonHelper.putString(map, "id", id);
        // Default values are left out so that readJson's defaults restore them: false flags,
        // horizon -1, size 0 and blur 0 are not written. For example, a view with width 0 and
        // height 720 writes only height.
        if (wantSky) JsonHelper.putBoolean(map, "wantSky", true);
        if (horizonLevel != -1) JsonHelper.putInt(map, "horizonLevel", horizonLevel);
        if (width != 0) JsonHelper.putInt(map, "width", width);
        if (height != 0) JsonHelper.putInt(map, "height", height);
        JsonHelper.putString(map, "photoAuthor", photoAuthor);
        JsonHelper.putString(map, "photoUrl", photoUrl);
        if (maskBlurRadius != 0f) JsonHelper.putFloat(map, "maskBlurRadius", maskBlurRadius);
        if (maskBlurScale != 0f) JsonHelper.putFloat(map, "maskBlurScale", maskBlurScale);
        if (wasSkyAutoMasked) JsonHelper.putBoolean(map, "wasSkyAutoMasked", true);
        JsonHelper.putObject(map, "depth", depthJson);
        JsonHelper.putObject(map, "water", water);
        JsonHelper.putObject(map, "parallax", parallax);
        return new JsonObject(map);
    }
}
