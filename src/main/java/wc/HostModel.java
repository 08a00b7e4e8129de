package wc;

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

    /**
     * Called once the app model has started. The host model keeps nothing that needs starting:
     * its widget store has no provider to read from.
     */
    public void onStart() {
    }
}
