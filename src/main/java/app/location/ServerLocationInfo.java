/*
 * Holds what the location server said about one location. readJson keeps the whole node and copies
 * its fields, normalizing the id, parsing the time zone text into hours and reading the landscape
 * list. update and copyFrom both go through readJson, so a node without an id leaves the earlier
 * state as it was. writeJson gives back the node as it was kept. getSourceInfo builds a weather
 * station from the node's icao fields on each call.
 */
package app.location;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.geometry.CopyrightBar;
import app.json.upload.JsonHelper;
import rs.core.thread.SealableThreadObject;
import rs.core.thread.ThreadController;

/**
 * What the location server tells about a location: its "l" node, kept as it came and read into
 * fields. A district names its city ("city") and the digest of the city's data.
 */
public final class ServerLocationInfo extends SealableThreadObject {
    /**
     * Starts as an empty object, so writeJson adds nothing until a node with an id has been read.
     */
    private JsonObject json = new JsonObject(new LinkedHashMap<>());
    private String id;
    private String name;
    private String path;
    private String cityId;
    private String digest;
    private String cityDigest;
    /**
     * NaN marks the coordinates and zone as not yet read; getCoordinates and getMeasuredValue pass
     * NaN on unchanged.
     */
    private float latitude = Float.NaN;
    private float longitude = Float.NaN;
    private float timeZone = Float.NaN;
    private LandscapeItem[] landscapes;

    /** A landscape that the server offers for the location; items are the same when ids are. */
    public static final class LandscapeItem {
        public final String id;
        public final String name;
        public final int version;
        public boolean isNew;
        public boolean isUpdated;

        public LandscapeItem(String id, String name, int version) {
            this.id = id;
            this.name = name;
            this.version = version;
        }

        /** The landscape's path on the landscape server is its id. */
        public String getPath() {
            return id;
        }

        @Override
        public boolean equals(Object other) {
            // Equality and hash use the id alone, so two items that differ only in name or version
            // count as the same in sets and maps.
            return other instanceof LandscapeItem && id.equals(((LandscapeItem) other).id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    public ServerLocationInfo() {
        super();
    }

    public ServerLocationInfo(JsonObject json) {
        this(json, null);
    }

    public ServerLocationInfo(JsonObject json, ThreadController threadController) {
        super(threadController);
        if (json != null) {
            readJson(json);
        }
    }

    /** False, and nothing read, when the node is missing or has no id. */
    public boolean readJson(JsonObject node) {
        String nodeId = JsonHelper.getString(node, "id");
        if (nodeId == null) {
            return false;
        }
        // The node is kept only after the id check, so a rejected node changes no field.
        json = node;
        // getId returns the normalized id, while writeJson writes the id text the node came with.
        id = LocationIds.normalize(nodeId);
        name = JsonHelper.getString(node, "name");
        path = JsonHelper.getString(node, "path");
        cityId = JsonHelper.getString(node, "city");
        digest = JsonHelper.getString(node, "e_digest");
        cityDigest = JsonHelper.getString(node, "e_city_digest");
        latitude = JsonHelper.getFloat(node, "latitude");
        longitude = JsonHelper.getFloat(node, "longitude");
        timeZone = parseTimeZone(JsonHelper.getString(node, "e_time_zone"));
        // When no list is found, landscapes becomes null, which drops a list read from an earlier
        // node.
        landscapes = readLandscapes(JsonHelper.getObjectAtPath(node, "landscapes"));
        return true;
    }

    public void update(JsonObject node) {
        readJson(node);
    }

    public void copyFrom(ServerLocationInfo other) {
        readJson(other.json);
    }

    public void writeJson(Map<String, JsonElement> map) {
        // Copies the kept node's entries into the map, overwriting entries that have the same
        // keys.
        map.putAll(json);
    }

    /** "2:00" is 2, "-3:30" is -3.5; a missing zone is NaN. */
    private static float parseTimeZone(String text) {
        if (text == null) {
            return Float.NaN;
        }
        // The sign test uses the text, not the hours, because "-0:30" parses to hours of -0 and
        // must still give -0.5; "5:45" gives 5 + 0.75 = 5.75.
        String[] parts = text.split(":");
        try {
            float hours = Float.parseFloat(parts[0]);
            float minutes = parts.length > 1 ? Float.parseFloat(parts[1]) / 60f : 0f;
            return text.startsWith("-") ? hours - minutes : hours + minutes;
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    private static LandscapeItem[] readLandscapes(JsonObject node) {
        JsonArray array = JsonHelper.getJsonArray(node, "l");
        if (array == null) {
            return null;
        }
        // Builds one item per array element, in order; an element without "v" gets version 1.
        LandscapeItem[] items = new LandscapeItem[array.size()];
        for (int i = 0; i < items.length; i++) {
            JsonElement item = array.get(i);
            items[i] = new LandscapeItem(JsonHelper.getString(item, "id"), JsonHelper.getString(item, "name"),
                    JsonHelper.getIntOrDefault(item, "v", 1));
        }
        return items;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isDistrict() {
        // A location is a district exactly when its node named a city.
        return cityId != null;
    }

    public String getCityId() {
        return cityId;
    }

    public String getDigest() {
        return digest;
    }

    public String getCityDigest() {
        return cityDigest;
    }

    public CopyrightBar getCoordinates() {
        return new CopyrightBar(latitude, longitude);
    }

    /** The time zone, in hours from UTC. */
    public float getMeasuredValue() {
        return timeZone;
    }

    public LandscapeItem[] getLandscapes() {
        return landscapes;
    }

    /** The weather station the server picked for the location. */
    public WeatherStation getSourceInfo() {
        // "icao_id" wins over "icao"; with neither present, there is no station.
        String icao = JsonHelper.getString(json, "icao_id");
        if (icao == null) {
            icao = JsonHelper.getString(json, "icao");
        }
        if (icao == null) {
            return null;
        }
        // Builds a fresh node with the station's id, name and distance, and hands it to
        // WeatherStation.fromJson.
        Map<String, JsonElement> map = new LinkedHashMap<>();
        JsonHelper.putString(map, "id", icao);
        JsonHelper.putString(map, "name", JsonHelper.getString(json, "icao_name"));
        JsonHelper.putString(map, "distance", JsonHelper.getString(json, "icao_distance"));
        return WeatherStation.Companion.fromJson(new JsonObject(map));
    }
}
