/*
 * Builds a surprise menu from a JSON object by turning each element of its "children" array into a
 * LandscapeSurpriseMenuItem, and writes the menu back in the same shape. The children list keeps
 * array order, and getIds and toJson both follow it.
 */
package yo.lib.mp.model.landscape.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import app.json.upload.JsonHelper;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

/** The surprise menu of a landscape, as its manifest's "surpriseMenu" lists it in "children". */
public final class LandscapeSurpriseMenuUi {
    private final List<LandscapeSurpriseMenuItem> children = new ArrayList<>();

    public List<LandscapeSurpriseMenuItem> getChildren() {
        return children;
    }

    public static LandscapeSurpriseMenuUi fromJson(JsonObject json) {
        LandscapeSurpriseMenuUi menu = new LandscapeSurpriseMenuUi();
        JsonArray items = JsonHelper.getJsonArray(json, "children");
        // A missing "children" array gives an empty menu rather than an error.
        if (items != null) {
            // Each element is cast to JsonObject, so a non-object element, such as a string,
            // throws ClassCastException.
            for (JsonElement item : items) menu.children.add(LandscapeSurpriseMenuItem.fromJson((JsonObject) item));
        }
        return menu;
    }

    public JsonObject toJson() {
        List<JsonElement> items = new ArrayList<>();
        // Items are written in list order, the same order fromJson read them in.
        for (LandscapeSurpriseMenuItem item : children) items.add(item.toJson());
        Map<String, JsonElement> map = new LinkedHashMap<>();
        JsonHelper.putArray(map, "children", new JsonArray(items));
        return new JsonObject(map);
    }

    /** The ids of the items, in menu order. */
    public List<String> getIds() {
        List<String> ids = new ArrayList<>();
        for (LandscapeSurpriseMenuItem item : children) ids.add(item.id);
        return ids;
    }
}
