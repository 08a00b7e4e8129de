/*
 * Adds a WeatherModel parsed from the server answer to the cache record. readJson takes an answer.
 * fromJson rebuilds a record from what writeJson stored and passes its "weather" object back
 * through readJson. createWeatherData and clone hand out weather.copy() rather than the record's
 * own model.
 */
package cache;

import app.forecast.WeatherModel;
import app.json.upload.JsonHelper;
import data.WeatherData;
import kotlinx.serialization.json.JsonObject;
import rs.core.RsError;

/** A cache record with its answer read into a weather model. */
public class WeatherRecord extends WeatherCacheRecord {
    public WeatherModel weather = new WeatherModel();

    public WeatherRecord(String locationId, String requestId, String providerId) {
        super(locationId, requestId, providerId);
    }

    /** Takes the server's answer; its "expireAgeSec" says how long it stays fresh. */
    public void readJson(JsonObject json) {
        this.json = json;
        weather.readJson(json);
        // Provider and station only fill gaps. In fromJson the stored providerId is set first, so
        // it wins over the model's.
        if (providerId == null) providerId = weather.provider;
        if (weather.forecast != null && stationId == null) stationId = weather.forecast.stationId;
        // An "expireAgeSec" in the answer replaces the current one, so 900 keeps the record fresh
        // for 15 minutes. Without it, the current value (1800 by default) stays.
        if (json != null) expireAgeSec = JsonHelper.getLongOrDefault(json, "expireAgeSec", expireAgeSec);
    }

    /** The record that writeJson wrote. */
    public static WeatherRecord fromJson(JsonObject json) {
        WeatherRecord record = new WeatherRecord(JsonHelper.INSTANCE.getString(json, "locationId"),
                JsonHelper.INSTANCE.getString(json, "requestId"), JsonHelper.INSTANCE.getString(json, "providerId"));
        record.stationId = JsonHelper.INSTANCE.getString(json, "stationId");
        record.timestamp = JsonHelper.INSTANCE.getLongOrDefault(json, "timestamp", 0L);
        record.expireAgeSec = JsonHelper.INSTANCE.getLongOrDefault(json, "expireAgeSec", record.expireAgeSec);
        String errorId = JsonHelper.INSTANCE.getString(json, "errorId");
        // An error is rebuilt only when errorId was written, and its message may be null.
        if (errorId != null) record.error = new RsError(errorId, JsonHelper.INSTANCE.getString(json, "errorMessage"));
        JsonObject weather = JsonHelper.INSTANCE.getObjectAtPath(json, "weather");
        // This runs after the stored expireAgeSec is set, so an "expireAgeSec" inside the weather
        // object overrides the top-level one.
        if (weather != null) record.readJson(weather);
        return record;
    }

    public WeatherData createWeatherData() {
        return new WeatherData(locationId, requestId, weather.copy(), error);
    }

    @Override
    public Object clone() {
        // super.clone copies fields shallowly. Replacing weather stops the clone from sharing this
        // record's model.
        WeatherRecord result = (WeatherRecord) super.clone();
        result.weather = weather.copy();
        return result;
    }
}
