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
}
