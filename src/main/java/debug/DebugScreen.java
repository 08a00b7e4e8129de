/*
 * Builds a debug settings page whose items mirror fields of DebugOptions, DebugOptions.parallax
 * and DebugOptions2. populate() fills one root folder. Each Toggle or Index is seeded from the
 * current option value and given an onChange callback that calls a private static apply helper,
 * which writes the choice back and returns UnitValue.INSTANCE. The geo-location chooser is shown
 * only on platforms flagged for geo-location, and only in debug builds or for the Store.HUAWEI
 * vendor. The minimal-hours chooser is added only in debug builds.
 */
package debug;

import common.UnitValue;

import components.AppComponents;
import distribution.Store;

import geometry.DebugFlags;

import app.localization.Localizer;

import app.location.GeoLocationMonitor;

import app.model.Folder;
import app.model.Index;
import app.model.Toggle;

import platform.AppFlags;

import yo.core.options.DebugOptions2;

import yo.lib.mp.model.options.DebugOptions;

import settings.SettingsScreen;

public final class DebugScreen extends SettingsScreen {
    private final String title;

    public DebugScreen() {
        // Translated once here; getTitle() returns this cached string.
        this.title = Localizer.translate("Debug");
    }

    private static final UnitValue applyNanoMonitor(boolean it) {
        DebugOptions.INSTANCE.setNanoMonitorVisible(it);
        return UnitValue.INSTANCE;
    }

    private static final UnitValue applySplashAds(boolean it) {
        DebugOptions.INSTANCE.setSplashAdsDisabled(it);
        return UnitValue.INSTANCE;
    }

    /**
     * Callback of the geo-location chooser: stores the chosen entry key, such as "pure_android",
     * as the location service id in DebugOptions2. A null choice throws instead of being stored.
     */
    private static final UnitValue applyLanguage(String it) {
        DebugOptions2 debugOptions2 = DebugOptions2.INSTANCE;
        if (it == null) {
            throw new IllegalStateException("Required value was null.".toString());
        } else {
            debugOptions2.setLocationServiceId(it);
            return UnitValue.INSTANCE;
        }
    }

    /**
     * Callback of the minimal-hours chooser: keys are decimal strings from 6 to 24, so "12" stores
     * 12. Null throws IllegalStateException, and a non-numeric string would throw
     * NumberFormatException from parseInt.
     */
    private static final UnitValue applyMinHours(String it) {
        DebugOptions debugOptions = DebugOptions.INSTANCE;
        if (it == null) {
            throw new IllegalStateException("Required value was null.".toString());
        } else {
            debugOptions.setMinHoursToFillScreen(Integer.parseInt(it));
            return UnitValue.INSTANCE;
        }
    }

    private static final UnitValue applyDebugPanel(boolean it) {
        DebugOptions.INSTANCE.setPanelVisible(it);
        return UnitValue.INSTANCE;
    }

    /**
     * Targets DebugOptions.parallax, not DebugOptions.INSTANCE, whose setPanelVisible backs the
     * debug-panel toggle.
     */
    private static final UnitValue applyParallax(boolean it) {
        DebugOptions.parallax.setPanelVisible(it);
        return UnitValue.INSTANCE;
    }

    private static final UnitValue applyVisibility(boolean it) {
        DebugOptions.INSTANCE.setVisibilityVisible(it);
        return UnitValue.INSTANCE;
    }

    private static final UnitValue applyLandscapes(boolean it) {
        DebugOptions.INSTANCE.setLandscapesLockingDisabled(it);
        return UnitValue.INSTANCE;
    }

    @Override
    public void populate() {
        this.clear();
        Folder root = new Folder("main", null);
        this.addFolder(root);
        // Every toggle takes the same three steps: seed its flag from the stored option, attach
        // the write-back callback, then add it to root. The first argument is the item key and the
        // second its translated label.
        Toggle nanoMonitor = new Toggle("nano_monitor", Localizer.translate("Nano monitor"));
        (nanoMonitor.getFlag()).setValue(DebugOptions.INSTANCE.isNanoMonitorVisible());
        (nanoMonitor.getFlag()).onChange(it -> applyNanoMonitor(it));
        root.addItem(nanoMonitor);
        Toggle debugPanel = new Toggle("debug_panel", Localizer.translate("Debug panel"));
        (debugPanel.getFlag()).setValue(DebugOptions.INSTANCE.isPanelVisible());
        (debugPanel.getFlag()).onChange(it -> applyDebugPanel(it));
        root.addItem(debugPanel);
        Toggle parallaxPanel = new Toggle("parallax_panel", Localizer.translate("Parallax panel"));
        (parallaxPanel.getFlag()).setValue(DebugOptions.parallax.isPanelVisible());
        (parallaxPanel.getFlag()).onChange(it -> applyParallax(it));
        root.addItem(parallaxPanel);
        Toggle visibility = new Toggle("debug_visibility", Localizer.translate("Visibility"));
        (visibility.getFlag()).setValue(DebugOptions.INSTANCE.isVisibilityVisible());
        (visibility.getFlag()).onChange(it -> applyVisibility(it));
        root.addItem(visibility);
        Toggle landscapesLock = new Toggle("do_not_lock_landscapes", Localizer.translate("Do not lock landscapes"));
        (landscapesLock.getFlag()).setValue(DebugOptions.INSTANCE.isLandscapesLockingDisabled());
        (landscapesLock.getFlag()).onChange(it -> applyLandscapes(it));
        root.addItem(landscapesLock);
        Toggle splashAds = new Toggle("disable_splash_ads", Localizer.translate("No splash-ads"));
        (splashAds.getFlag()).setValue(DebugOptions.INSTANCE.isSplashAdsDisabled());
        (splashAds.getFlag()).onChange(it -> applySplashAds(it));
        root.addItem(splashAds);
        if (AppFlags.INSTANCE.isGeoLocationSupported()) {
            Index geoMonitor = new Index("geo_location_monitor", Localizer.translate("GeoLocation monitor"));
            // Offered only in debug builds or for the Store.HUAWEI vendor.
            if (DebugFlags.isDebug || AppComponents.INSTANCE.getVendor() == Store.HUAWEI) {
                // A stored id wins; without one, GeoLocationMonitor's provider name becomes the
                // selection.
                String currentId = DebugOptions2.INSTANCE.getLocationServiceId();
                if (currentId == null) {
                    currentId = GeoLocationMonitor.Companion.getProviderName();
                }

                (geoMonitor.getEntries()).put("pure_android", "Pure Android");
                // The list holds "pure_android" plus one fused key: "huawei_fused" for the
                // Store.HUAWEI vendor, "google_fused" otherwise.
                if (AppComponents.INSTANCE.getVendor() == Store.HUAWEI) {
                    (geoMonitor.getEntries()).put("huawei_fused", "Huawei Fused");
                } else {
                    (geoMonitor.getEntries()).put("google_fused", "Google Fused");
                }

                (geoMonitor.getChanges()).setValue(currentId);
                (geoMonitor.getChanges()).onChange(it -> applyLanguage(it));
                root.addItem(geoMonitor);
            } else {
                geoMonitor.setEnabled(false);
                return;
            }
        }

        Index minHours = new Index("minimal_hours_to_fill_screen", Localizer.translate("Minimal hours to fill screen"));
        // Stringified to match the string keys below, e.g. 12 becomes "12".
        String currentValue = "" + DebugOptions.INSTANCE.getMinHoursToFillScreen();

        // Nineteen entries, key and label alike, from "6" at i = 0 to "24" at i = 18.
        for (int i = 0; i < 19; ++i) {
            String elementValue = "" + (6 + i);
            (minHours.getEntries()).put(elementValue, elementValue);
        }

        (minHours.getChanges()).setValue(currentValue);
        (minHours.getChanges()).onChange(it -> applyMinHours(it));
        if (!DebugFlags.isDebug) {
            minHours.setEnabled(false);
        } else {
            root.addItem(minHours);
        }

    }

    @Override
    public String getTitle() {
        return this.title;
    }
}
