package cache;

import java.util.LinkedHashMap;
import java.util.Map;

import app.json.upload.JsonHelper;
import app.time.TimeUtils;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.core.RsError;

/**
 * One cached server answer: whose weather it is, when it was downloaded and how long it stays
 * fresh, or the error of the last download.
 */
public class WeatherCacheRecord implements Cloneable {
    public String locationId;
    public String requestId;
    public String providerId;
    public String stationId;
    /** The server's answer, null for an error record. */
    public JsonObject json;
    public RsError error;
    /** When the answer was downloaded (GMT ms), 0 if never. */
    public long timestamp;
    /** How long the answer stays fresh after its download. */
    public long expireAgeSec = 30 * 60;

    public WeatherCacheRecord(String locationId, String requestId, String providerId) {
        this.locationId = locationId;
        this.requestId = requestId;
        this.providerId = providerId;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getLocation() {
        return locationId;
    }

    public String getProviderId() {
        return providerId == null ? "" : providerId;
    }

    public String getDownloadTime() {
        return timestamp == 0L ? null : TimeUtils.formatTime(timestamp);
    }

    public long getDownloadGmt() {
        return timestamp;
    }

    public long getDelaySec() {
        return expireAgeSec;
    }

    /** A good answer that has not expired yet. */
    public boolean isUpdated() {
        return error == null && json != null && timestamp != 0L
                && TimeUtils.nowGmt() < timestamp + expireAgeSec * 1000L;
    }

    public boolean isFresh() {
        return isUpdated();
    }

    public String getCacheKey() {
        return locationId + "/" + requestId;
    }

    public JsonObject writeJson() {
        Map<String, JsonElement> map = new LinkedHashMap<>();
        JsonHelper.INSTANCE.putString(map, "locationId", locationId);
        JsonHelper.INSTANCE.putString(map, "requestId", requestId);
        JsonHelper.INSTANCE.putString(map, "providerId", providerId);
        JsonHelper.INSTANCE.putString(map, "stationId", stationId);
        JsonHelper.INSTANCE.putLong(map, "timestamp", timestamp);
        JsonHelper.INSTANCE.putLong(map, "expireAgeSec", expireAgeSec);
        if (error != null) {
            JsonHelper.INSTANCE.putString(map, "errorId", error.getId());
            JsonHelper.INSTANCE.putString(map, "errorMessage", error.getMessage());
        }
        JsonHelper.INSTANCE.putObject(map, "weather", json);
        return new JsonObject(map);
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "key=" + getCacheKey() + ", providerId=" + providerId + ", downloadTime=" + getDownloadTime()
                + ", expireAgeSec=" + expireAgeSec + ", error=" + error;
    }
}
