package scene;

import app.hud.LandscapeHud;
import app.window.LandscapeWindow;
import app.window.WindowController;
import app.window.WindowPreloadTask;
import rs.lib.mp.pixi.MotionEvent;
import rs.lib.mp.pixi.Renderer;
import rs.lib.mp.pixi.Stage;

/**
 * The GL scene of a window: the renderer's stage, with the HUD on it, and the touches of the
 * surface handed to the stage.
 */
public abstract class SceneView {
    private final LandscapeWindow window;
    private final String clientItem;
    private LandscapeHud hud;

    public SceneView(LandscapeWindow window, String clientItem) {
        this.window = window;
        this.clientItem = clientItem;
    }

    public LandscapeWindow getWindow() {
        return window;
    }

    public String getClientItem() {
        return clientItem;
    }

    public abstract Renderer getRenderer();

    public Stage getStage() {
        return getRenderer().getStage();
    }

    public LandscapeHud getHud() {
        return hud;
    }

    public void setHud(LandscapeHud value) {
        hud = value;
        if (value != null) value.setLandscapeWindow(window);
    }

    /** The scene that the window shows: its game view. */
    public display.CopyrightBar getScene() {
        return window.getGameView();
    }

    public WindowController getController() {
        return window.getController();
    }

    public WindowController controller() {
        return window.getController();
    }

    public void dispatchMotionEvent(MotionEvent e) {
        getStage().dispatchMotion(e);
    }

    /** The window's preload begins. */
    public abstract void onPreload(WindowPreloadTask preloadTask);

    protected abstract void onDispose();

    public void dispose() {
        onDispose();
    }

    /** Where the window's landscape shows, and the location it shows. */
    public final Root landscapeRoot = new Root();
    private final java.util.ArrayList<Object> controllers = new java.util.ArrayList<>();
    private final TouchManager touchManager = new TouchManager();

    public class Root {
        public final LandscapeSlot landscapeView = new LandscapeSlot();
    }

    public class LandscapeSlot {
        public LandscapeWindow.LocationState location;

        /** The location shown: the window's once none was set. */
        public LandscapeWindow.LocationState requireLocation() {
            if (location == null) location = window.landscapeHolder.info;
            return location;
        }
    }

    /** Whether the surface's touches are taken. */
    public static class TouchManager {
        private boolean touchEnabled = true;

        public boolean isTouchEnabled() {
            return touchEnabled;
        }

        public void setTouchEnabled(boolean value) {
            touchEnabled = value;
        }
    }

    public TouchManager touchManager() {
        return touchManager;
    }

    /** Keeps a controller of the scene (such as the wait screen) for the scene's life. */
    public void addController(Object controller) {
        controllers.add(controller);
    }

    public java.util.List<Object> getControllers() {
        return controllers;
    }

    /** 2 when the surface is wider than high (landscape), 1 otherwise. */
    public int orientationMode() {
        Renderer r = getRenderer();
        return r.getWidth() > r.getHeight() ? 2 : 1;
    }

    /** What shows over the scene: the panel of a failed load. */
    public final Overlays overlays = new Overlays();

    public static class Overlays {
        public final ErrorPanel errorPanel = new ErrorPanel();
    }

    /** Tells that the landscape could not be loaded; onVisibilityChange fires when it shows or hides. */
    public static class ErrorPanel extends rs.lib.mp.pixi.Container {
        public final rs.core.event.EventSignal<Object> onVisibilityChange = new rs.core.event.EventSignal<>();

        public ErrorPanel() {
            setVisible(false);
        }

        @Override
        public void setVisible(boolean value) {
            boolean changed = value != isVisible();
            super.setVisible(value);
            if (changed) onVisibilityChange.dispatch(this);
        }
    }

    public Stage stage() {
        return getStage();
    }

    /** What loads the landscape shown: the landscape itself, until its content is ready. */
    public app.landscape.download.Landscape getLandscapeLoader() {
        return getStage().getLandscape();
    }
}
