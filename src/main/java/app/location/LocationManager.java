package app.location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.json.upload.JsonHelper;
import rs.core.MpLoggerKt;
import rs.core.event.DeltaEvent;
import rs.core.event.EventSignal;
import rs.core.task.Task2;
import rs.core.thread.DeferredAction;

/**
 * The user's locations: the recent list (favorites first), the selected location, the home
 * (fixed, or found by geolocation or by ip), and the geolocation state. An abstract id such as
 * "#home" is resolved to a location id. Changes go out on onChange as one LocationManagerDelta
 * per batch; the state is kept by the LocationRepository.
 */
public final class LocationManager {
    public static final String HOME = "#home";

    public enum ChangeType { GLOBAL_ADDED }

    public static final class Recent {
        public final boolean isFavorite;

        public Recent(boolean isFavorite) {
            this.isFavorite = isFavorite;
        }
    }

    /** Where geolocation last put the user, kept across runs, and the service that finds it. */
    public final class GeoLocation {
        private double latitude = Double.NaN;
        private double longitude = Double.NaN;
        private double altitude = Double.NaN;
        private float accuracy = Float.NaN;
        private long firstSeenTime;
        private long lastSeenTime;
        private String locationId;
        private String landscapeId;

        public double getLatitude() { return latitude; }
        public double getLongitude() { return longitude; }
        public double getAltitude() { return altitude; }
        public void setAltitude(double altitude) { this.altitude = altitude; }
        public float getAccuracy() { return accuracy; }
        public void setAccuracy(float accuracy) { this.accuracy = accuracy; }
        public long getFirstSeenTime() { return firstSeenTime; }
        public void setFirstSeenTime(long time) { firstSeenTime = time; }
        public long getLastSeenTime() { return lastSeenTime; }
        public void setLastSeenTime(long time) { lastSeenTime = time; }
        public String getLocationId() { return locationId; }
        public String getLandscapeId() { return landscapeId; }
        public void setLandscapeId(String landscapeId) { this.landscapeId = landscapeId; }

        public void setCoordinates(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /** A new geolocated place changes what "#home" resolves to when no home is fixed. */
        public void setLocationId(String locationId) {
            this.locationId = LocationIds.normalizeOrNull(locationId);
            getPendingDelta().idChanged = true;
            validator.schedule();
        }

        public void setMonitor(geolocation.LocationMonitorBase monitor) {
            geoLocationMonitor.setLocationService(monitor);
        }

        public void save() {
            LocationManager.this.save();
        }

        /** Keeps the changes made to the geo-location. */
        public void apply() {
            save();
        }

        /** The last place may stand in the node itself or, as older versions wrote it, apart. */
        public void readJson(JsonObject node, JsonObject lastNode) {
            JsonObject last = lastNode != null ? lastNode : node;
            latitude = JsonHelper.getDouble(last, "latitude");
            longitude = JsonHelper.getDouble(last, "longitude");
            altitude = JsonHelper.getDouble(last, "altitude");
            accuracy = JsonHelper.getFloat(last, "accuracy");
            firstSeenTime = JsonHelper.getLongOrDefault(last, "firstSeenTime", 0L);
            lastSeenTime = JsonHelper.getLongOrDefault(last, "lastSeenTime", 0L);
            locationId = LocationIds.normalizeOrNull(JsonHelper.getString(last, "locationId"));
            if (node != null) {
                landscapeId = JsonHelper.getString(node, "landscapeId");
            }
        }

        public void afterRead() {
            geoLocationMonitor.restoreLastLocation();
        }

        public void writeJson(java.util.Map<String, JsonElement> map) {
            JsonHelper.putDouble(map, "latitude", latitude);
            JsonHelper.putDouble(map, "longitude", longitude);
            JsonHelper.putDouble(map, "altitude", altitude);
            JsonHelper.putFloat(map, "accuracy", accuracy);
            JsonHelper.putLong(map, "firstSeenTime", firstSeenTime);
            JsonHelper.putLong(map, "lastSeenTime", lastSeenTime);
            JsonHelper.putString(map, "locationId", locationId);
            JsonHelper.putString(map, "landscapeId", landscapeId);
        }
    }

    /** The places geolocation has found, as the geolocation monitor keeps them. */
    public final class VisitedLocations {
        public void readJson(JsonArray array) {
            geoLocationMonitor.readVisitedLocations(array);
        }

        @SuppressWarnings("unchecked")
        public void writeJson(List<? extends JsonElement> list) {
            geoLocationMonitor.fillVisitedJson((List<JsonObject>) list);
        }
    }

    public final EventSignal<DeltaEvent> onChange = new EventSignal<>();
    /** The abstract id of each location that gets selected. */
    public final EventSignal<String> onSelected = new EventSignal<>();

    private ArrayList<String> recentIds = new ArrayList<>();
    private final HashMap<String, Recent> recents = new HashMap<>();
    private String selectedId = HOME;
    private String fixedHomeId;
    private boolean geoLocationEnabled;
    private LocationIdHolder ipLocation;
    private final GeoLocation geoLocation = new GeoLocation();
    private final VisitedLocations visitedLocations = new VisitedLocations();
    private final GeoLocationMonitor geoLocationMonitor;
    private final UiSchemeController infoDownloader;
    private final LocationRepository settings;
    private Task2 loadTask;
    private boolean loading;
    private LocationManagerDelta pendingDelta;
    private final DeferredAction validator = new DeferredAction(this::onValidate, "LocationManager");

    public LocationManager() {
        geoLocationMonitor = new GeoLocationMonitor(this);
        infoDownloader = new SimpleLocationInfoDownloader("geo");
        settings = new LocationRepository(this);
    }

    private kotlin.Unit onValidate() {
        publish();
        return kotlin.Unit.INSTANCE;
    }

    private LocationManagerDelta getPendingDelta() {
        if (pendingDelta == null) {
            pendingDelta = new LocationManagerDelta();
        }
        return pendingDelta;
    }

    /** Sends the changes made since the last publish, if any; while loading they wait. */
    public void publish() {
        LocationManagerDelta delta = pendingDelta;
        if (delta == null || loading) {
            return;
        }
        updateGeoWatching();
        pendingDelta = null;
        if (delta.idChanged) {
            storeHomeCountryCode();
        }
        onChange.dispatch(new DeltaEvent("change", delta));
    }

    /** Keeps the home's country code, which the regional config's download picks its file by, once the home's place is known. */
    private void storeHomeCountryCode() {
        LocationInfo info = isHomeSet() ? LocationInfoCache.INSTANCE.find(getHomeId()) : null;
        if (info != null) {
            String code = info.getCountryValue();
            yo.core.options.AppPreferences.INSTANCE.setLastHomeCountryCode(code == null ? null : code.toLowerCase(java.util.Locale.ROOT));
        }
    }

    public EventSignal<DeltaEvent> getManagerSignal() {
        return onChange;
    }

    public LocationRepository getSettings() {
        return settings;
    }

    public GeoLocationMonitor getGeoLocationMonitor() {
        return geoLocationMonitor;
    }

    public UiSchemeController getInfoDownloader() {
        return infoDownloader;
    }

    public GeoLocation getGeoLocation() {
        return geoLocation;
    }

    public GeoLocation getLastGeoLocation() {
        return geoLocation;
    }

    public VisitedLocations getVisitedLocations() {
        return visitedLocations;
    }

    public LocationIdHolder getIpLocation() {
        return ipLocation;
    }

    public void setIpLocation(LocationIdHolder ipLocation) {
        this.ipLocation = ipLocation;
    }

    public ArrayList<String> getRecentIds() {
        return recentIds;
    }

    public void setRecentIds(ArrayList<String> recentIds) {
        this.recentIds = recentIds;
    }

    public HashMap<String, Recent> getRecents() {
        return recents;
    }

    public boolean isGeoLocationEnabled() {
        return geoLocationEnabled;
    }

    public void setGeoLocationEnabled(boolean enabled) {
        if (geoLocationEnabled == enabled) {
            return;
        }
        geoLocationEnabled = enabled;
        getPendingDelta().idChanged = true;
        validator.schedule();
    }

    /** "#home" follows the geolocation only while no home is fixed and geolocation is on. */
    public boolean isEnabled() {
        return fixedHomeId == null && geoLocationEnabled;
    }

    public void setAutoDetectEnabled(boolean enabled) {
        setGeoLocationEnabled(enabled);
    }

    /** A home listed twice among the recents can't be told apart and is refused. */
    public String getFixedHomeId() {
        if (fixedHomeId != null && recentIds.indexOf(fixedHomeId) != recentIds.lastIndexOf(fixedHomeId)) {
            throw new DuplicateRecentLocationException("home is listed twice in recent locations, id=" + fixedHomeId);
        }
        return fixedHomeId;
    }

    public void setFixedHomeId(String id) {
        id = LocationIds.normalizeOrNull(id);
        if (id == null ? fixedHomeId == null : id.equals(fixedHomeId)) {
            return;
        }
        fixedHomeId = id;
        getPendingDelta().idChanged = true;
        validator.schedule();
    }

    public void setHomeId(String id) {
        setFixedHomeId(id);
    }

    /** The place that stands for home while none is known: Oxford, which the load always stores. */
    static final String FALLBACK_HOME_ID = "gn:2640729";

    /**
     * The fixed home, else the geolocated place while geolocation is on, else the place of the ip,
     * else the fallback place.
     */
    public String getHomeId() {
        if (fixedHomeId != null) {
            return fixedHomeId;
        }
        if (geoLocationEnabled && geoLocation.locationId != null) {
            return geoLocation.locationId;
        }
        String ipId = ipLocation != null ? LocationIds.normalizeOrNull(ipLocation.getLocationId()) : null;
        return ipId != null ? ipId : FALLBACK_HOME_ID;
    }

    public String resolveId(String id) {
        if (id == null) {
            return null;
        }
        return HOME.equals(id) ? getHomeId() : LocationIds.normalizeOrNull(id);
    }

    public String resolveLocationId(String id) {
        return resolveId(id);
    }

    public String getLocation(String id) {
        return resolveId(id);
    }

    public String getSelectedId() {
        return selectedId;
    }

    /** The selected location's id, with "#home" resolved. */
    public String getResolvedLocationId() {
        return resolveId(selectedId);
    }

    /** The selected location's resolved id; there must be one. */
    public String requireInfo() {
        String id = getResolvedLocationId();
        if (id == null) throw new IllegalStateException("No location selected");
        return id;
    }

    public void setSelectedId(String id) {
        id = LocationIds.normalizeOrNull(id);
        if (id == null || id.equals(selectedId)) {
            return;
        }
        selectedId = id;
        getPendingDelta().selectionChanged = true;
        validator.schedule();
        onSelected.dispatch(id);
    }

    /** Selects a location; with publish the change goes out at once rather than deferred. */
    public void selectLocation(String id, boolean publish) {
        setSelectedId(id);
        if (publish) {
            publish();
        }
    }

    public void setSelectedLocation(String id, boolean publish) {
        selectLocation(id, publish);
    }

    public boolean hasLocation(String id) {
        return recents.containsKey(LocationIds.normalizeOrNull(id));
    }

    /** A new location goes first among the plain recents, after the favorites. */
    public void addLocation(String id) {
        id = LocationIds.normalizeOrNull(id);
        if (id == null || recents.containsKey(id)) {
            return;
        }
        int index = 0;
        while (index < recentIds.size() && recents.get(recentIds.get(index)).isFavorite) {
            index++;
        }
        recentIds.add(index, id);
        recents.put(id, new Recent(false));
        getPendingDelta();
        validator.schedule();
    }

    public void addIds(List<String> ids, boolean isFavorite) {
        for (String id : ids) {
            id = LocationIds.normalizeOrNull(id);
            if (id == null || recents.containsKey(id)) {
                continue;
            }
            recentIds.add(id);
            recents.put(id, new Recent(isFavorite));
        }
        getPendingDelta();
        validator.schedule();
    }

    public void rememberLocation(String id) {
        addLocation(id);
        save();
    }

    public void rememberLocationId(String id) {
        rememberLocation(id);
    }

    public void notifyChanged(ChangeType type) {
        MpLoggerKt.log("LocationManager.notifyChanged(), " + type);
        getPendingDelta();
        validator.schedule();
    }

    public void refresh() {
        notifyChanged(ChangeType.GLOBAL_ADDED);
    }

    public void save() {
        settings.requestFullSave();
    }

    public Task2 getLoadTask() {
        return loadTask;
    }

    public void setLoadTask(Task2 task) {
        loadTask = task;
    }

    /** Changes made while loading go out together at finishLoad. */
    public void beginLoad() {
        loading = true;
    }

    public void finishLoad() {
        loading = false;
        settings.setLoaded(true);
        publish();
    }

    public void onAndroidLocationRequest() {
        MpLoggerKt.log("LocationManager.onAndroidLocationRequest()");
    }

    /** A new location service starts watching at once when geolocation is on. */
    public void onLocationServiceChanged() {
        geoServiceSet = true;
        if (geoLocationEnabled) {
            geoLocationMonitor.startMonitoring();
        }
        updateGeoWatching();
    }

    private boolean geoServiceSet;
    private boolean geoWatching;

    /** While "#home" follows the geolocation and the app may ask for it, the monitor keeps watching. */
    private void updateGeoWatching() {
        boolean need = geoServiceSet && isEnabled() && isGeoLocationAllowed();
        if (need == geoWatching) {
            return;
        }
        geoWatching = need;
        if (need) {
            geoLocationMonitor.addMonitoringRequest();
        } else {
            geoLocationMonitor.stopMonitoring();
        }
    }

    /** The fixed home, or null while "#home" follows the geolocation. */
    public String getFixedHome() {
        return getFixedHomeId();
    }

    /** The id under which the location's info is kept. */
    public String getLocationName(String id) {
        return resolveId(id);
    }

    public String currentLocationId() {
        return selectedId;
    }

    /** Whether the geolocation has found a place. */
    public boolean isGeoLocationAvailable() {
        return geoLocation.getLocationId() != null;
    }

    public boolean isGeoLocationDisabled() {
        return !geoLocationEnabled;
    }

    public void setGeoLocationDisabled(boolean value) {
        setGeoLocationEnabled(!value);
    }

    /** Whether the app may ask for the device's location. */
    public boolean isGeoLocationAllowed() {
        return config.AppFlags.INSTANCE.canRequestLocation();
    }

    public void refreshLocation() {
        refresh();
    }

    /** Takes the place found for home at first start as the fixed home. */
    public void setLocationInfo(LocationInfo info) {
        if (info == null) return;
        LocationInfoCache.INSTANCE.put(info);
        setFixedHomeId(info.getId());
    }

    /** The info of the place that the ip address tells, once it was found. */
    public LocationInfo getIpLocationInfo() {
        return ipLocation == null ? null : LocationInfoCache.INSTANCE.find(ipLocation.getLocationId());
    }

    public boolean isIpLocationEnabled() {
        return ipLocation != null && ipLocation.getLocationId() != null;
    }

    /** Starts loading the info of the ip's place; a task that has nothing to load is not running. */
    public Task2 createIpLocationTask() {
        rs.core.task.NoOpTask idle = new rs.core.task.NoOpTask(null);
        if (ipLocation == null || ipLocation.getLocationId() == null) return idle;
        LocationInfoLoadTask task = new LocationInfoLoadTask(new LocationSpec(ipLocation.getLocationId()));
        task.start();
        return task;
    }

    /** The selected location's id, as the user chose it ("#home" unresolved). */
    public String getLocationId() {
        return getSelectedId();
    }

    /** The id of the location that id stands for ("#home" resolved), or null. */
    public String settle(String id) {
        return resolveId(id);
    }

    /** The geo-location: where the device is, with the landscape chosen for it. */
    public GeoLocation geoLocationInfo() {
        return getGeoLocation();
    }

    /** Sends the changes made since the last publish. */
    public void apply() {
        publish();
    }

    /** The locations changed (the same events as {@link #onChange}). */
    public final EventSignal<DeltaEvent> locationEvent = onChange;
    /** Marks the ids and the selection changed, so that every listener refreshes at the next commit. */
    public void invalidateAll() {
        LocationManagerDelta delta = getPendingDelta();
        delta.idChanged = true;
        delta.selectionChanged = true;
    }

    /** Sends the pending changes now. */
    public void commit() {
        publish();
    }

    /** The selected location's info, null while it is not known. */
    public LocationInfo getSelectedLocation() {
        return LocationInfoCache.INSTANCE.find(getResolvedLocationId());
    }

    /** Whether home is known: fixed, or found by the geolocation that it follows. */
    public boolean isHomeSet() {
        return fixedHomeId != null || isEnabled() && isGeoLocationAvailable();
    }

    /** The place found for this device (by its ip) while no home is set, or null. */
    public LocationIdHolder currentHolder() {
        return ipLocation;
    }

    private boolean animated = true;

    /** Whether the next change of location is animated. */
    public void setAnimated(boolean value) {
        animated = value;
    }

    /** The user took the place as theirs: it becomes home, and home is selected. */
    public void selectLocation(LocationInfo info) {
        setLocationInfo(info);
        setSelectedId(HOME);
    }
}
