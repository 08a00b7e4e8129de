/*
 * Holds a landscape manifest that is read from and written back to JSON. Its setters, and
 * readJson, call assertSeal before changing anything; setCoverId is the exception. The constructor
 * starts the manifest with one default view. readJson replaces that view only when the JSON lists
 * views, and toJson writes the same keys so they can be read back. Orientation infos are kept
 * under 1 for "portrait" and 2 for "landscape", below the "orientation" object.
 */
package yo.lib.mp.model.landscape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.json.upload.JsonHelper;
import app.math.Vector2;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.core.thread.SealableThreadObject;
import rs.lib.mp.pixi.Size;

/**
 * What a landscape is, as its manifest file (landscape.ywlj) says: its name, version, views and
 * the part of the photo to show in each screen orientation (1 portrait, 2 landscape). The first
 * view is the default one. Written in Java so that Kotlin callers may use both property and
 * getter forms.
 */
public final class LandscapeManifest extends SealableThreadObject {
    public static final String FILE_NAME = "landscape.ywlj";

    private String name;
    private String type;
    private String coverId;
    private int version = 1;
    private boolean panDownAllowed = true;
    private yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi surpriseMenuUi;
    private final List<LandscapeViewManifest> views = new ArrayList<>();
    private final Map<Integer, OrientationInfo> orientationInfos = new HashMap<>();

    /**
     * Starting with one view gives getDefaultView an element at index 0 before any JSON is read. A
     * manifest whose JSON has no views, or an empty views array, keeps this view.
     */
    public LandscapeManifest() {
        addView(new LandscapeViewManifest(this));
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        assertSeal();
        name = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        assertSeal();
        type = value;
    }

    /** The image shown for the landscape in lists; it may change on a sealed manifest. */
    public String getCoverId() {
        return coverId;
    }

    public void setCoverId(String value) {
        coverId = value;
    }

    public int getVersion() {
        return version;
    }

    public boolean isPanDownAllowed() {
        return panDownAllowed;
    }

    public void setPanDownAllowed(boolean value) {
        assertSeal();
        panDownAllowed = value;
    }

    public List<LandscapeViewManifest> getViews() {
        return views;
    }

    /**
     * Reads index 0 with no check, so it throws if clearViews left the list empty and no view was
     * added afterwards.
     */
    public LandscapeViewManifest getDefaultView() {
        return views.get(0);
    }

    /**
     * A null id matches a view whose own id is null. Otherwise ids are compared with equals, and
     * the first match in list order is returned.
     */
    public LandscapeViewManifest findView(String id) {
        for (LandscapeViewManifest view : views) {
            if (id == null ? view.getId() == null : id.equals(view.getId())) return view;
        }
        return null;
    }

    public boolean hasView(String id) {
        return findView(id) != null;
    }

    /**
     * Each added view is also registered through addInterThreadChild, and clearViews unregisters
     * every view before emptying the list. Adding or removing views through these two methods
     * keeps the list and the registered children paired.
     */
    public void addView(LandscapeViewManifest view) {
        assertSeal();
        views.add(view);
        addInterThreadChild(view);
    }

    public void clearViews() {
        assertSeal();
        for (LandscapeViewManifest view : views) removeInterThreadChild(view);
        views.clear();
    }

    /** Null when the manifest says nothing for the orientation. */
    public OrientationInfo getOrientationInfo(int orientation) {
        return orientationInfos.get(orientation);
    }

    public void setOrientationInfo(int orientation, OrientationInfo info) {
        assertSeal();
        orientationInfos.put(orientation, info);
    }

    /**
     * Copies by a JSON round trip, so the result holds fresh view and orientation objects. The new
     * manifest's default view is replaced whenever this manifest has views, because toJson always
     * writes the views array. If this manifest has no views, the empty array leaves the copy with
     * its one default view.
     */
    public LandscapeManifest copy() {
        LandscapeManifest result = new LandscapeManifest();
        result.readJson(toJson());
        return result;
    }

    /**
     * Missing keys fall back to version 1 and panDownAllowed true. Each views entry is cast to
     * JsonObject, so an entry of any other kind throws ClassCastException. Orientation infos and
     * the surprise menu are always reset. A JSON without them therefore clears the values read
     * from an earlier JSON.
     */
    public void readJson(JsonObject json) {
        assertSeal();
        name = JsonHelper.getString(json, "name");
        type = JsonHelper.getString(json, "type");
        coverId = JsonHelper.getString(json, "coverId");
        version = JsonHelper.getIntOrDefault(json, "version", 1);
        panDownAllowed = JsonHelper.getBoolean(json, "panDownAllowed", true);
        JsonArray viewsJson = JsonHelper.getJsonArray(json, "views");
        if (viewsJson != null && !viewsJson.isEmpty()) {
            clearViews();
            for (JsonElement element : viewsJson) {
                LandscapeViewManifest view = new LandscapeViewManifest(this);
                view.readJson((JsonObject) element);
                addView(view);
            }
        }
        orientationInfos.clear();
        readOrientation(json, "portrait", 1);
        readOrientation(json, "landscape", 2);
        JsonObject surpriseMenu = JsonHelper.getObjectAtPath(json, "surpriseMenu");
        surpriseMenuUi = surpriseMenu == null ? null : yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi.fromJson(surpriseMenu);
    }

    /** The surprises the user can set off in this landscape; null when it has none. */
    public yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi getSurpriseMenuUi() {
        return surpriseMenuUi;
    }

    /**
     * For example, {"orientation":{"portrait":{"pivotX":0.5,"pivotY":1,"width":800,"height":600}}}
     * with key "portrait" stores, under 1, pivot (0.5, 1) and an undisclosed size of 800 by 600.
     */
    private void readOrientation(JsonObject json, String key, int orientation) {
        JsonObject o = JsonHelper.getObjectAtPath(json, "orientation/" + key);
        if (o == null) return;
        OrientationInfo info = new OrientationInfo();
        info.setPivot(new Vector2(JsonHelper.getFloat(o, "pivotX"), JsonHelper.getFloat(o, "pivotY")));
        info.setUndisclosedSize(new Size(JsonHelper.getFloat(o, "width"), JsonHelper.getFloat(o, "height")));
        orientationInfos.put(orientation, info);
    }

    /**
     * The LinkedHashMap keeps keys in the order they are written. panDownAllowed is written only
     * when it is false, because readJson already defaults it to true. The orientation object is
     * added only when at least one of infos 1 and 2 exists, so readJson(toJson()) gives back the
     * same values.
     */
    public JsonObject toJson() {
        Map<String, JsonElement> map = new LinkedHashMap<>();
        JsonHelper.putString(map, "name", name);
        JsonHelper.putString(map, "type", type);
        JsonHelper.putString(map, "coverId", coverId);
        JsonHelper.putInt(map, "version", version);
        if (!panDownAllowed) JsonHelper.putBoolean(map, "panDownAllowed", false);
        List<JsonElement> viewsJson = new ArrayList<>();
        for (LandscapeViewManifest view : views) viewsJson.add(view.toJson());
        JsonHelper.putArray(map, "views", new JsonArray(viewsJson));
        Map<String, JsonElement> orientation = new LinkedHashMap<>();
        writeOrientation(orientation, "portrait", orientationInfos.get(1));
        writeOrientation(orientation, "landscape", orientationInfos.get(2));
        if (!orientation.isEmpty()) JsonHelper.putObject(map, "orientation", new JsonObject(orientation));
        if (surpriseMenuUi != null) JsonHelper.putObject(map, "surpriseMenu", surpriseMenuUi.toJson());
        return new JsonObject(map);
    }

    /**
     * Writes the same four keys that readOrientation reads. A missing info writes nothing, so the
     * orientation key stays absent when both infos are missing.
     */
    private static void writeOrientation(Map<String, JsonElement> parent, String key, OrientationInfo info) {
        if (info == null) return;
        Map<String, JsonElement> map = new LinkedHashMap<>();
        JsonHelper.putFloat(map, "pivotX", info.getPivot().getX());
        JsonHelper.putFloat(map, "pivotY", info.getPivot().getY());
        JsonHelper.putFloat(map, "width", info.getUndisclosedSize().getWidth());
        JsonHelper.putFloat(map, "height", info.getUndisclosedSize().getHeight());
        parent.put(key, new JsonObject(map));
    }

    /** The manifest file's text. */
    public String serializeToString() {
        return JsonHelper.encodeElement(toJson());
    }

    /** The point of the photo kept in view, and the size of the photo part that must show. */
    public static final class OrientationInfo {
        /**
         * An info built here, and not by readOrientation, has pivot (0, 0) and size 0 by 0.
         */
        private Vector2 pivot = new Vector2(0f, 0f);
        private Size undisclosedSize = new Size(0f, 0f);

        public Vector2 getPivot() {
            return pivot;
        }

        public void setPivot(Vector2 value) {
            pivot = value;
        }

        public Size getUndisclosedSize() {
            return undisclosedSize;
        }

        public void setUndisclosedSize(Size value) {
            undisclosedSize = value;
        }
    }

    /** The actions the landscape offers: its surprise menu; null when it has none. */
    public yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi getActions() {
        // Returns the same object as getSurpriseMenuUi, so both show what readJson last set.
        return surpriseMenuUi;
    }
}
