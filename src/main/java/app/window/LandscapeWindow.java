package app.window;

import android.view.View;
import android.view.ViewGroup;

import app.guide.NativeUi;
import app.landscape.AndroidPlatformSupport;
import app.location.LocationInfo;
import app.location.LocationInfoCache;
import app.tutorial.GuideController;
import app.tutorial.InspectorTouchTutorial;
import app.tutorial.TutorialHudSwipeController;
import audio.SoundManager;
import display.CopyrightBar;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import yo.app.AppWindowDelegate;
import yo.lib.mp.gl.landscape.context.ContextModel;
import yo.lib.mp.model.YoModel;
import geometry.Platform;
import rs.core.event.EventQueue;
import rs.core.thread.ThreadController;
import rs.lib.mp.pixi.DisplayObject;
import scene.SceneView;
import yo.lib.mp.model.ad.BannerController;
import yo.lib.mp.model.ad.NativePopupAdController;

/**
 * The main screen's window: the GL scene that shows the landscape under the HUD. {@link #init()}
 * makes its preload task ({@link #onStartHook()}), which its host starts; once the preload has
 * finished ({@link #afterPreload()}) and the window is started, it opens ({@link #onStartWindow()},
 * {@link #onPostStart()}). The host passes on its start, stop, pause and resume, and disposes it.
 * Native windows (activities, dialogs) opened over it are counted.
 */
public abstract class LandscapeWindow {
    public static boolean logEnabled;

    public enum Mode {
        REGULAR,
        EDIT_LANDSCAPE
    }

    /** What the window shows again after being made anew, e.g. the location the user had. */
    public static class RestoreState {
        public String locationId;
    }

    private final String clientItem;
    private int pauseLevel = 1;
    private Mode mode = Mode.REGULAR;
    private boolean initialized;
    private boolean started;
    private boolean paused;
    private boolean disposed;
    private boolean glReady;
    private boolean touchEnabled;
    private boolean preloadDone;
    private boolean opened;
    private int nativeWindowCount;
    private ViewGroup container;
    private float viewHeight;
    private WindowController controller;
    private GuideController geoBridge;
    private BannerController bannerController;
    private NativePopupAdController nativePopupAdController;
    public SceneView glView;
    public WindowPreloadTask preloadTask;
    public DisplayObject pixiRoot;
    public RestoreState restoreState;

    public final EventQueue onPause = new EventQueue();
    public final EventQueue onResume = new EventQueue();
    public final EventQueue onLayout = new EventQueue();
    public final EventQueue onModeChange = new EventQueue();
    public final EventQueue onWindowModeChange = new EventQueue();
    public final EventQueue onViewReady = new EventQueue();
    public final EventQueue onStarted = new EventQueue();
    public final EventQueue onOpened = new EventQueue();
    public final EventQueue onNativeWindowOpen = new EventQueue();
    public final EventQueue onNativeWindowClose = new EventQueue();
    /** A native window has covered the window. */
    public final EventQueue hideEvent = onNativeWindowOpen;
    /** A native window over the window has closed. */
    public final EventQueue showEvent = onNativeWindowClose;
    /** The window has started again after a stop. */
    public final EventQueue resumeEvent = new EventQueue();
    public final EventQueue stopEvent = new EventQueue();
    /** The container turned between portrait and landscape. */
    public final EventQueue orientationEvent = new EventQueue();

    private final View.OnLayoutChangeListener layoutListener =
            (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                viewHeight = bottom - top;
                onLayout.dispatch();
                boolean portrait = right - left < bottom - top;
                boolean wasPortrait = oldRight - oldLeft < oldBottom - oldTop;
                if (portrait != wasPortrait) orientationEvent.dispatch();
            };

    public LandscapeWindow(String clientItem) {
        this.clientItem = clientItem;
    }

    public String getClientItem() {
        return clientItem;
    }

    /** The window's role: 1 the main screen, 2 and 3 other hosts of a landscape. */
    public int getPauseLevel() {
        return pauseLevel;
    }

    public void setPauseLevel(int value) {
        if (pauseLevel == value) return;
        pauseLevel = value;
        onWindowModeChange.dispatch();
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode value) {
        if (mode == value) return;
        mode = value;
        onModeChange.dispatch();
    }

    /** Follows the Android view the window lives in: its height is the window's view height. */
    public void watchContainer(ViewGroup value) {
        if (container != null) container.removeOnLayoutChangeListener(layoutListener);
        container = value;
        if (value != null) {
            viewHeight = value.getHeight();
            value.addOnLayoutChangeListener(layoutListener);
        }
    }

    public float getViewHeight() {
        return viewHeight;
    }

    public SceneView getGlView() {
        return glView;
    }

    /** The thread the GL scene runs on. */
    public ThreadController getGlThreadController() {
        return glView != null ? glView.getRenderer().getThreadController() : Platform.INSTANCE.getMainThread();
    }

    public WindowController getController() {
        return controller;
    }

    /** The guide controller, made when the preload has finished. */
    public GuideController getGeoBridge() {
        return geoBridge;
    }

    public BannerController getBannerController() {
        return bannerController;
    }

    public NativePopupAdController getNativePopupAdController() {
        return nativePopupAdController;
    }

    public void setNativePopupAdController(NativePopupAdController value) {
        nativePopupAdController = value;
    }

    public WindowPreloadTask getLoadTask() {
        return preloadTask;
    }

    public void init() {
        if (initialized) throw new IllegalStateException("window initialized twice");
        initialized = true;
        controller = createWindowController();
        onStartHook();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void start() {
        if (started) return;
        started = true;
        if (preloadTask != null) preloadTask.windowStart();
        onContentStart();
        resumeEvent.dispatch();
        if (preloadDone) open();
        if (opened) setWeatherActive(true);
    }

    /** The shown location's weather keeps itself up to date while the window is started. */
    private void setWeatherActive(boolean active) {
        if (gameView == null) return;
        app.location.LocationController location = gameView.location();
        location.getThread().post(() -> {
            location.getWeather().getCurrent().setActive(active);
            location.getWeather().forecast.setRunning(active);
            return Unit.INSTANCE;
        });
    }

    public void stop() {
        if (!started) return;
        started = false;
        if (preloadTask != null) preloadTask.windowStop();
        setWeatherActive(false);
        onContentStop();
        stopEvent.dispatch();
    }

    public void pause() {
        if (paused) return;
        paused = true;
        onPause2();
        onPause.dispatch();
    }

    public void resume() {
        if (!paused) return;
        paused = false;
        onResume2();
        onResume.dispatch();
    }

    /** The preload task has finished: the scene is ready, and the window opens once started. */
    public void afterPreload() {
        if (disposed) return;
        preloadDone = true;
        geoBridge = createGuideController();
        onPreloadFinished();
        onViewReady.dispatch();
        if (started) {
            open();
            setWeatherActive(true);
        }
    }

    private void open() {
        if (opened) return;
        opened = true;
        bannerController = createBannerController();
        getOrCreatePopupAdController();
        onStartWindow();
        onPostStart();
        onStarted.dispatch();
        onOpened.dispatch();
    }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        watchContainer(null);
        onSetup();
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isPreloadDone() {
        return preloadDone;
    }

    /** Whether the scene is loaded and the window can show it now. */
    public boolean isReady() {
        return preloadDone && onCheckReady();
    }

    public boolean isGlReady() {
        return glReady;
    }

    public void setGlReady(boolean value) {
        glReady = value;
    }

    /** Set once the preload has started; touches reach the scene from then on. */
    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    public void setTouchEnabled(boolean value) {
        touchEnabled = value;
    }

    /** Whether the window keeps its resources while stopped. */
    public boolean isKeepAlive() {
        return pauseLevel == 1;
    }

    public void beforeNativeWindowOpen() {
        nativeWindowCount++;
        onNativeWindowOpen.dispatch();
    }

    public void afterNativeWindowClosed() {
        if (nativeWindowCount == 0) return;
        nativeWindowCount--;
        onNativeWindowClose.dispatch();
    }

    public int getNativeWindowCount() {
        return nativeWindowCount;
    }

    public boolean hasNativeWindows() {
        return nativeWindowCount > 0;
    }

    /** Makes the preload task. */
    protected abstract void onStartHook();

    protected abstract WindowController createWindowController();

    protected abstract GuideController createGuideController();

    protected abstract BannerController createBannerController();

    protected abstract NativePopupAdController createNativePopupAdController();

    public abstract void openImagePicker(ImagePicker.ImageSource imageSource);

    protected void onPreloadFinished() {
    }

    public boolean onCheckReady() {
        return true;
    }

    protected void onStartWindow() {
    }

    protected void onPostStart() {
    }

    protected void onContentStart() {
    }

    protected void onContentStop() {
    }

    protected void onPause2() {
    }

    protected void onResume2() {
    }

    public void onSettingsChanged() {
    }

    /** Lets go of what the window holds: its preload, its guides, ads and scene. */
    protected void onSetup() {
        if (preloadTask != null && preloadTask.isRunning()) preloadTask.cancel();
        if (geoBridge != null) geoBridge.dispose();
        if (bannerController != null) bannerController.dispose();
        if (nativePopupAdController != null) nativePopupAdController.dispose();
        if (controller != null) controller.release();
        if (glView != null) glView.dispose();
    }

    private NativeUi nativeUi;

    /** The native dialogs and cards that guides, prompts and ads show over the window. */
    public NativeUi getNativeUi() {
        if (nativeUi == null) nativeUi = new NativeUi(this);
        return nativeUi;
    }

    /** The window has started. */
    public final EventQueue onStart = resumeEvent;
    /** The window has stopped. */
    public final EventQueue onStop = stopEvent;

    /** The native popup ad controller, made when it is first asked for. */
    public NativePopupAdController getOrCreatePopupAdController() {
        if (nativePopupAdController == null) nativePopupAdController = createNativePopupAdController();
        return nativePopupAdController;
    }

    private TutorialHudSwipeController moodAction;
    private InspectorTouchTutorial weatherViewModel;

    /** The HUD swipe tutorial over the window, made when it is first asked for. */
    public TutorialHudSwipeController getMoodAction() {
        if (moodAction == null) moodAction = new TutorialHudSwipeController(this);
        return moodAction;
    }

    /** The inspector touch tutorial over the window, made when it is first asked for. */
    public InspectorTouchTutorial getWeatherViewModel() {
        if (weatherViewModel == null) weatherViewModel = new InspectorTouchTutorial(this);
        return weatherViewModel;
    }

    /** The window's game view: the root of its display tree, with its location and model. */
    public CopyrightBar gameView;
    public AppWindowDelegate appDelegate;
    public AndroidPlatformSupport platformSupport;
    /** What the window's landscapes show: its context model and its location. */
    public final LandscapeHolder landscapeHolder = new LandscapeHolder();
    /** The sounds of the window's landscapes. */
    public final SoundManager soundManager = new SoundManager("sound");
    /** Starts the stage's loading once the first frame is drawn. */
    public final StageLoader stageLoader = new StageLoader();
    /** Marks the moment the window has started, once. */
    public final Marker StartupMarker = new Marker();

    public class LandscapeHolder {
        public final ContextModel model = new ContextModel();
        public final LocationState info = new LocationState();
    }

    /** The location that the window shows, once known. */
    public class LocationState {
        public String locationId;
        public String resolvedLocationId;
        public LocationInfo location;

        /** Takes the location of the id; the callback runs once its info is at hand. */
        public void onLocationKnown(String id, Function0<Unit> callback) {
            locationId = id;
            resolvedLocationId = YoModel.INSTANCE.getLocationManager().resolveId(id);
            location = LocationInfoCache.INSTANCE.find(resolvedLocationId);
            app.location.LocationController controller = gameView.location();
            landscapeHolder.model.setLocation(controller);
            geometry.Platform.INSTANCE.mainThread().post(() -> {
                controller.selectLocation(id, callback);
                return Unit.INSTANCE;
            });
        }
    }

    public class StageLoader {
        private boolean started;

        public void start() {
            if (started || disposed) return;
            started = true;
            if (glView != null) glView.getRenderer().getTicker().setRunning(true);
        }

        public boolean isStarted() {
            return started;
        }
    }

    public static class Marker {
        private long time;

        public void mark() {
            if (time == 0) time = System.currentTimeMillis();
        }

        public long getTime() {
            return time;
        }
    }

    public CopyrightBar getGameView() {
        return gameView;
    }

    /** The controller of the splash ad shown in a popup: the native popup ad controller. */
    public NativePopupAdController getSplashAdController() {
        return nativePopupAdController;
    }

    /** Runs the game over the landscape view; there once the stage is made. */
    public GameController getGameController() {
        return gameView == null ? null : gameView.getGameController();
    }

    /** The in-window wizard that makes a landscape from a photo; back leaves its edit mode. */
    public final yo.lib.mp.window.edit.EditLandscapeController editLandscapeController = new yo.lib.mp.window.edit.EditLandscapeController(this);

    /** The thread that the window's scene runs on. */
    public ThreadController getThreadController() {
        return getGlThreadController();
    }

    private final WindowView windowView = new WindowView();

    /** The window's view: the touches on its scene. */
    public WindowView getView() {
        return windowView;
    }

    public class WindowView {
        /** Each touch on the window's stage. */
        public rs.core.event.EventSignal<rs.lib.mp.pixi.MotionEvent> getOnTouch() {
            return glView.getStage().onMotion;
        }
    }

    /** Reads the device's tilt for the landscape; the window has no tilt source (its controller gives no parallax source), so there is nothing to read. */
    public final AccelerometerController accelerometerController = new AccelerometerController();

    public class AccelerometerController {
        public void update() {
        }
    }

    /** Gives the HUD over the window's scene. */
    public final HudController hudController = new HudController();

    public class HudController {
        public app.hud.LandscapeHud getHud() {
            return glView.getHud();
        }
    }

    /** Whether the window is covered by a native window or is being edited, so a guide should not open more. */
    public boolean isBusy() {
        return hasNativeWindows() || mode != Mode.REGULAR;
    }

    /** The landscape offered by a card is taken for the shown location. */
    public void selectLocation(String landscapeId, boolean fromUser) {
        openLandscape(landscapeId, fromUser);
    }

    /** Opens the landscape organizer with its start parameters; the callback gets what the user chose. Only a window with a host screen opens it. */
    public void openLandscapeOrganizer(Object parent, java.util.Map<String, Object> params,
            kotlin.jvm.functions.Function1<yo.lib.mp.model.ui.LandscapeOrganizerResult, Unit> callback) {
    }

    public void openLandscapeOrganizerDefault() {
        openLandscapeOrganizer(null, new java.util.HashMap<>(), null);
    }

    /** The user clicked the banner's ad or its no-ads stub, and left the window for what it opened. */
    public final EventQueue onAdOpen = new EventQueue();

    public final Navigator navigator = new Navigator();

    public class Navigator {
        public void openAd() {
            onAdOpen.dispatch();
        }

        /** The header's location button was tapped: the location search opens. */
        public void onLocationButtonClick() {
            openLocationSearch();
        }

        /** The header's "more" button was tapped: the menu opens at the given place (1 centred, 2 at the side). */
        public void onMoreButtonClick(int position) {
            openMenu(position);
        }

        /** The settings of the current weather open. */
        public void showCurrentSettings() {
            openSettings("currentSettings");
        }

        /** The settings open. */
        public void showSettings() {
            openSettings(null);
        }

        /** A new alert over the window, shown by its show(). */
        public Alert createAlert() {
            return new Alert();
        }

        /** A new alert with an image (setImageId) over the window, shown by its show(). */
        public Alert createImageDialog() {
            return new Alert();
        }
    }

    public class Alert {
        private String title;
        private String message;

        public void setTitle(String value) {
            title = value;
        }

        public void setMessage(String value) {
            message = value;
        }

        private final java.util.ArrayList<rs.lib.mp.ui.EventBox> buttons = new java.util.ArrayList<>();
        private String imageId;

        /** A button of the alert, with what a tap on it does. */
        public void addButton(rs.lib.mp.ui.EventBox value) {
            buttons.add(value);
        }

        public java.util.List<rs.lib.mp.ui.EventBox> getButtons() {
            return buttons;
        }

        public void setImageId(String value) {
            imageId = value;
        }

        public String getImageId() {
            return imageId;
        }

        public void show() {
            showAlert(title, message, buttons, imageId);
        }
    }

    /** Opens the settings (a section, or all when null); only a window with a host screen opens them. */
    protected void openSettings(String section) {
    }

    /** Shows an alert with its buttons and image (a drawable's name, or null); only a window with a host screen shows it. */
    protected void showAlert(String title, String message, java.util.List<rs.lib.mp.ui.EventBox> buttons, String imageId) {
    }

    /** Opens the window's menu; only a window with a host screen opens it. */
    protected void openMenu(int position) {
    }

    /** Opens the search for a location to show; only a window with a host screen opens it. */
    protected void openLocationSearch() {
    }

    /** The theme of the window's UI. */
    public rs.lib.mp.gl.ui.UiTheme getUiTheme() {
        return glView.getStage().getUiManager().getTheme();
    }

    private app.tutorial.TimeSwipeTutorial timeSwipeTutorial;

    /** The tutorial of the time swipe over the window, made when it is first asked for. */
    public app.tutorial.TimeSwipeTutorial getTimeSwipeTutorial() {
        if (timeSwipeTutorial == null) timeSwipeTutorial = new app.tutorial.TimeSwipeTutorial(this);
        return timeSwipeTutorial;
    }

    /** The load task of the UI atlas, which holds the tutorials' art; there once the preload has made it. */
    public landscape.ui.UiAtlasTask getTutorialAtlasTask() {
        return preloadTask == null ? null : preloadTask.getTutorialAtlasTask();
    }

    /** The UI atlas, with the tutorials' art. */
    public rs.lib.mp.pixi.TextureAtlas getAtlas() {
        return getUiAtlas();
    }

    // What the promo scenes (weather.SceneController) drive.

    /** The model of the window's game view: its location and what the landscape shows of it. */
    public CopyrightBar.Model getModel() {
        return gameView.getModel();
    }

    /** The atlas of the UI's images, once the preload made it. */
    public rs.lib.mp.pixi.TextureAtlas getUiAtlas() {
        return preloadTask == null ? null : preloadTask.uiAtlasTask.atlas();
    }

    /**
     * Opens the landscape in the HUD's nest (the landscape controller hears of the change when
     * propagate); null when that landscape shows already.
     */
    public app.landscape.download.OpenLandscapeTask openLandscape(String landscapeId, boolean propagate) {
        app.landscape.download.LandscapeNest nest = glView.getHud().getLandscapeNest();
        app.landscape.download.Landscape current = nest.getLandscape();
        if (current.getInfoOrNull() != null && landscapeId.equals(current.getInfoOrNull().getId())) return null;
        app.landscape.download.OpenLandscapeTask task = new app.landscape.download.OpenLandscapeTask(nest, landscapeId);
        task.propagateFlag = propagate;
        task.start();
        return task;
    }

    /** The window's location and what its landscape shows of it. */
    public app.moment.weather.LocationModel getLocationModel() {
        return getModel().getLocationModel();
    }

    private final Settings settings = new Settings();

    /** What the window keeps of its panels: the forecast panel's state. */
    public Settings getSettings() {
        return settings;
    }

    public static class Settings {
        public final state.StateValue state = new state.StateValue();
    }

    /** Whether the window is closing (disposed). */
    public boolean isFinishing() {
        return isDisposed();
    }

    private final StageController stageController = new StageController();

    /** The stage's screens, as the wizard's pages reach them. */
    public StageController getStageController() {
        return stageController;
    }

    public class StageController {
        /** The HUD that the pages show over. */
        public app.hud.LandscapeHud getScreen() {
            return glView.getHud();
        }

        private WaitScreen waitScreen;

        /** The wait screen over the HUD while a native page works. */
        public WaitScreen getWaitScreen() {
            if (waitScreen == null) waitScreen = new WaitScreen(getScreen());
            return waitScreen;
        }
    }

    public SceneView glView() {
        return glView;
    }

    /** The platform's host of the window's screens and dialogs; the platform sets it. */
    public MaskDialog maskDialogHost;

    public MaskDialog maskDialog() {
        return java.util.Objects.requireNonNull(maskDialogHost, "no platform host of the window's dialogs");
    }

    private screen.UiManager uiManager;

    /** The window's toasts, dialogs and screenshots. */
    public screen.UiManager getUiManager() {
        if (uiManager == null) uiManager = new screen.UiManager(() -> container);
        return uiManager;
    }

    /** Opens the landscape, as {@link #openLandscape}. */
    public app.landscape.download.OpenLandscapeTask requestLandscape(String landscapeId, boolean propagate) {
        return openLandscape(landscapeId, propagate);
    }

    /** What holds the window's model: its game view's. */
    public CopyrightBar.Model getModelController() {
        return getModel();
    }

    public ThreadController getRenderThread() {
        return getGlThreadController();
    }

    private final MaskEditor maskEditor = new MaskEditor();

    /** The editor of the sky's mask over a landscape's photo. */
    public MaskEditor getMaskEditor() {
        return maskEditor;
    }
}
