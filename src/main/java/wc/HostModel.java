package wc;

import app.location.GeoLocationMonitor;
import app.location.LocationInfo;
import app.location.LocationManager;
import yo.lib.mp.model.LandscapeManager;
import yo.lib.mp.model.YoModel;

/**
 * The host's face of the app model: its location and landscape managers and the home-screen
 * widgets. Callers read it both as properties and as methods.
 */
public class HostModel {
    private final WidgetStore widgetStore = new WidgetStore();

    public LocationManager getLocationManager() {
        return YoModel.INSTANCE.getLocationManager();
    }

    public LocationManager locationManager() {
        return getLocationManager();
    }

    public LandscapeManager getLandscapeManager() {
        return YoModel.INSTANCE.getLandscapeManager();
    }

    public WidgetStore widgetStore() {
        return widgetStore;
    }

    private final Location location = new Location();

    /** Where the device is, as the geolocation monitor last found it. */
    public Location getLocation() {
        return location;
    }

    public class Location {
        public GeoLocationMonitor getLocation() {
            return getLocationManager().getGeoLocationMonitor();
        }

        public LocationInfo getLastLocation() {
            return getLocation().getLastLocationInfo();
        }

        /** The device is at this location now: "#home" follows it where no home is fixed. */
        public void updateLocation(LocationInfo info) {
            if (info != null) getLocationManager().getLastGeoLocation().setLocationId(info.getId());
        }

        /** Tells the location manager's listeners of the change. */
        public void commit() {
            getLocationManager().publish();
        }
    }

    /**
     * Called once the app model has started. The host model keeps nothing that needs starting:
     * its widget store has no provider to read from.
     */
    public void onStart() {
    }
}
