/*
 * Holds one surprise menu entry and converts it to and from a JSON object. fromJson and toJson use
 * the same three keys (id, label, emoji), so an item that is read and written again keeps its
 * fields.
 */
package yo.lib.mp.model.landscape.ui;

import java.util.LinkedHashMap;
import java.util.Map;
import app.json.upload.JsonHelper;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

/** One surprise of a landscape's surprise menu: its id, the label key shown and an emoji. */
public final class LandscapeSurpriseMenuItem {
    public final String id;
    public final String label;
    private final String emoji;

    public LandscapeSurpriseMenuItem(String id, String label, String emoji) {
        this.id = id;
        this.label = label;
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }

    public static LandscapeSurpriseMenuItem fromJson(JsonObject json) {
        return new LandscapeSurpriseMenuItem(JsonHelper.getString(json, "id"), JsonHelper.getString(json, "label"),
                JsonHelper.getString(json, "emoji"));
    }

    public JsonObject toJson() {
        // The LinkedHashMap keeps the key order id, label, emoji in the written object.
        Map<String, JsonElement> map = new LinkedHashMap<>();
        JsonHelper.putString(map, "id", id);
        JsonHelper.putString(map, "label", label);
        JsonHelper.putString(map, "emoji", emoji);
        return new JsonObject(map);
    }
}
