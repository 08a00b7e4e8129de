package app.window;

import app.landscape.download.LandscapeController;

/** Runs the window's scene for its host; released when the window is disposed. */
public abstract class WindowController {
    private final LandscapeWindow window;
    private boolean released;
    private LandscapeController landscapeController;

    public WindowController(LandscapeWindow window) {
        this.window = window;
    }

    public LandscapeWindow getWindow() {
        return window;
    }

    /** Runs the landscapes of the window's nest; set once the scene is made. */
    public LandscapeController getLandscapeController() {
        return landscapeController;
    }

    public void setLandscapeController(LandscapeController value) {
        landscapeController = value;
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        if (released) return;
        released = true;
        doRelease();
    }

    protected void doRelease() {
    }

    private boolean regionEnabled;

    /** Whether the landscape's region (its part of the world) is shown. */
    public boolean isRegionEnabled() {
        return regionEnabled;
    }

    public void setRegionEnabled(boolean value) {
        regionEnabled = value;
    }

    /** The stage of the window's landscape: its nest, and the touches on it. */
    public Stage getStage() {
        return new Stage();
    }

    public class Stage {
        private rs.lib.mp.pixi.Stage stage() {
            return window.getGlView().getStage();
        }

        public rs.lib.mp.gl.ui.UiManager getUiManager() {
            return stage().getUiManager();
        }

        public float getWidth() {
            return stage().getViewportWidth();
        }

        public float getHeight() {
            return stage().getViewportHeight();
        }

        public app.landscape.download.LandscapeTouchController getTouchController() {
            return landscapeController.getNest().getNestHelper();
        }
    }

    /** The HUD over the window's scene. */
    public app.hud.LandscapeHud getHost() {
        return window.getGlView().getHud();
    }
}
