package app.forecast;

import components.AppComponents;

/**
 * What to load: the weather of one location ("current" or "forecast" request), from a provider, in
 * units. The cache keeps one record per resolved location and request.
 */
public class WeatherLoadRequest {
    public String locationId;
    public final String requestId;
    public String providerId;
    public String stationId;
    public String units;
    public String clientItem;
    public boolean manual;
    public boolean forceUpdate;
    public long refreshRate;
    /** When non-zero, a cached record younger than this (ms) counts as fresh. */
    public long downloadDelay;
    /** Made while none of the app's activities is started. */
    public boolean background;
    private long age = -1;
    private boolean forced;
    private boolean pending;

    public WeatherLoadRequest(String locationId, String requestId) {
        this.locationId = locationId;
        this.requestId = requestId;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getStationId() {
        return stationId;
    }

    /** The server location id that an abstract id such as "#home" stands for. */
    public String getResolvedId() {
        String id = AppComponents.INSTANCE.getLocationManager().resolveId(locationId);
        return id == null ? locationId : id;
    }

    public String getCacheKey() {
        return getResolvedId() + "/" + requestId;
    }

    /** The provider under which the cache keeps the answer; "" for the server's default. */
    public String getCacheProviderId() {
        return providerId == null ? "" : providerId;
    }

    public String getKey() {
        return getCacheKey();
    }

    public void setAge(long age) {
        this.age = age;
    }

    public long getAge() {
        return age;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public String getClientId() {
        return clientItem;
    }

    public void setClientId(String value) {
        clientItem = value;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    @Override
    public String toString() {
        return "locationId=" + locationId + ", requestId=" + requestId + ", providerId=" + providerId
                + ", stationId=" + stationId + ", units=" + units + ", manual=" + manual + ", forced=" + forced;
    }
}
