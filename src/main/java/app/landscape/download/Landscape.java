package app.landscape.download;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.core.event.DeltaEvent;
import rs.core.event.EventListener;
import rs.core.event.EventSignal;
import rs.core.task.CompositeTask;
import rs.core.task.Task2;
import rs.core.task.TaskEvent;
import rs.core.thread.ThreadController;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.KeyEvent;
import rs.lib.mp.pixi.Renderer;
import yo.lib.mp.gl.landscape.context.AppContext;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoDelta;

/**
 * A scene that the app shows behind the HUD. It is attached to a context and its info
 * ({@link #attach}), which builds it ({@link #doInit()}); its load task then loads its content
 * ({@link #onCreateTasks}, {@link #doPreload}). A nest shows it: it gets a view size, is started,
 * plays or stands still, and is stopped and disposed when another landscape takes its place.
 * Its view ({@link LandscapeView}) holds what is drawn.
 */
public class Landscape extends Container {
    protected AppContext context;
    private LandscapeInfo info;
    private LandscapeView view;
    private CompositeTask loadTask;
    private boolean loaded;
    private boolean played;
    private boolean play;
    private boolean active = true;
    private boolean readyNotified;
    private int quality = -1;
    private int viewWidth = -1;
    private int viewHeight = -1;
    private boolean sizeInvalid;
    private final ArrayList<Task2> registeredTasks = new ArrayList<>();

    /** Events the landscape raises for its host, e.g. "openAlarmClock". */
    public final EventSignal<LandscapeEvent> onEvent = new EventSignal<>();
    /** The list of actions changed. */
    public final EventSignal<Object> actionsSignal = new EventSignal<>();
    /** The load task finished. */
    public final EventSignal<Object> onLoadFinish = new EventSignal<>();
    /** The content has loaded. */
    public final EventSignal<Object> onContentReady = new EventSignal<>();

    private final EventListener<DeltaEvent> infoListener = e -> {
        LandscapeInfoDelta delta = (LandscapeInfoDelta) e.getDelta();
        onInfoChanged(delta);
        doDelta(delta);
    };

    public AppContext getContext() {
        return context;
    }

    public void setContext(AppContext value) {
        context = value;
    }

    /** Sets the context and the info, and builds the landscape. */
    public void attach(AppContext context, LandscapeInfo info) {
        this.context = context;
        setInfo(info);
        context.setMainInfoId(info.getId());
        // The landscape follows the season of the context with doLifeUpdate().
        context.onChange.add(lifeListener);
        initOnce();
    }

    public void setup(AppContext context, LandscapeInfo info) {
        attach(context, info);
    }

    public boolean isInitialised() {
        return isInitialized();
    }

    public LandscapeInfo getInfo() {
        return info;
    }

    public LandscapeInfo info() {
        return info;
    }

    public LandscapeInfo getInfoOrNull() {
        return info;
    }

    public LandscapeInfo getLandscapeInfo() {
        return info;
    }

    public LandscapeInfo landscapeInfo() {
        return info;
    }

    /** Takes another info; its changes reach {@link #onInfoChanged} from then on. */
    public void setInfo(LandscapeInfo value) {
        if (info == value) return;
        if (info != null) info.onChange.remove(infoListener);
        info = value;
        if (value != null) value.onChange.add(infoListener);
    }

    public LandscapeView getView() {
        return view;
    }

    public void setView(LandscapeView value) {
        if (view == value) return;
        if (view != null && view.getParent() == this) removeChild(view);
        view = value;
        if (value != null) addChild(value);
    }

    public LandscapeView getLandscapeView() {
        return view;
    }

    public void setLandscapeView(LandscapeView value) {
        setView(value);
    }

    public LandscapeView landscapeView() {
        return view;
    }

    public Renderer getRenderer() {
        return context.getRenderer();
    }

    public ThreadController getThreadController() {
        return context.getThreadController();
    }

    /** The task that loads the content, made at the first request. */
    public CompositeTask getLoadTask() {
        if (loadTask == null) loadTask = createLoadTask();
        return loadTask;
    }

    public CompositeTask getContentTask() {
        return getLoadTask();
    }

    /**
     * Makes the task that loads the content: it holds the tasks of {@link #onCreateTasks} and
     * {@link #doPreload}; when it has finished, {@link #onLoadFinish} is dispatched, and on success
     * the content is ready.
     */
    public CompositeTask createLoadTask() {
        CompositeTask task = new ContentLoadTask();
        task.setName("Landscape.loadTask, " + getName());
        task.setUserCanRetryAfterError(true);
        loadTask = task;
        return task;
    }

    private final class ContentLoadTask extends CompositeTask {
        @Override
        protected void doInit() {
            super.doInit();
            onCreateTasks(this);
            doPreload(this);
            if (view != null) view.getParts().collectTasks(this);
        }

        /** A retry (the landscape panel's, through setActive) loads again what the failed load cancelled. */
        @Override
        protected void doRetry(boolean restart) {
            doInit();
        }

        @Override
        protected void doFinish(TaskEvent e) {
            super.doFinish(e);
            if (isSuccess() && !Landscape.this.isDisposed()) loaded = true;
            onLoadFinish.dispatch(this);
            if (isSuccess() && !Landscape.this.isDisposed()) onContentLoaded();
        }
    }

    private void onContentLoaded() {
        loaded = true;
        onContentReady.dispatch(this);
        notifyReady();
    }

    /** Whether the content has not loaded yet. */
    public boolean isContentPending() {
        return !loaded;
    }

    protected void onCreateTasks(CompositeTask parent) {
    }

    protected void doPreload(CompositeTask parent) {
    }

    /** Cancels the task with the landscape when it is disposed first. */
    public void registerTask(Task2 task) {
        registeredTasks.add(task);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Lets the landscape load or holds it back. Made active while its content load has failed,
     * the load is retried; restart starts it again from the beginning.
     */
    public void setActive(boolean active, boolean restart) {
        this.active = active;
        if (!active || loadTask == null) return;
        TaskEvent errorEvent = loadTask.getErrorEvent();
        if (loadTask.getError() != null && errorEvent != null && errorEvent.getRetryCallback() != null) {
            errorEvent.getRetryCallback().onRetry(true, restart);
        }
    }

    public boolean isPlay() {
        return play;
    }

    public boolean getPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        if (play == value) return;
        play = value;
        if (view != null) view.setPlay(value);
        doPlayChange(value);
    }

    protected void doPlayChange(boolean play) {
    }

    /** Whether the landscape has been started and not stopped since. */
    public boolean isPlayed() {
        return played;
    }

    public void start() {
        if (played) return;
        played = true;
        applySize();
        if (view != null) view.start();
    }

    /** Ends the start: the landscape is on a stage, sized and framed. */
    public void completeStart() {
        doStageReady();
        notifyReady();
    }

    private void notifyReady() {
        if (readyNotified || !loaded || !played) return;
        readyNotified = true;
        onLandscapeReady();
    }

    public void stop() {
        if (!played) return;
        played = false;
        readyNotified = false;
        if (view != null) view.stop();
    }

    /** Brings the size and the view up to date. */
    public void validate() {
        applySize();
        if (view != null) view.validate();
    }

    protected void doStageReady() {
    }

    /** The landscape is loaded and started. */
    protected void onLandscapeReady() {
    }

    public void setViewSize(int width, int height) {
        if (viewWidth == width && viewHeight == height) return;
        viewWidth = width;
        viewHeight = height;
        sizeInvalid = true;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    /** Passes a new view size on to the view; {@link #onSizeChanged()} follows. */
    public void applySize() {
        if (!sizeInvalid) return;
        sizeInvalid = false;
        if (view != null) view.setSize(viewWidth, viewHeight);
        onSizeChanged();
    }

    protected void onSizeChanged() {
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int value) {
        quality = value;
    }

    /** Passes a key to the view's components, until one consumes it. */
    public void handleKey(KeyEvent e) {
        if (view != null) view.handleKey(e);
    }

    /** Presses the key named [key] ("q"): a key-down of its Android key code. */
    public void handleKey(String key) {
        handleKey(new KeyEvent(0, android.view.KeyEvent.keyCodeFromString("KEYCODE_" + key.toUpperCase(java.util.Locale.ROOT))));
    }

    protected void onInfoChanged(LandscapeInfoDelta delta) {
    }

    protected void doDelta(LandscapeInfoDelta delta) {
    }

    /** The ids of the actions the landscape offers now. */
    public List<Object> getActions() {
        return new ArrayList<>();
    }

    public List<String> getActionIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Object a : getActions()) ids.add(String.valueOf(a));
        return ids;
    }

    public EventSignal<Object> getOnActionsChange() {
        return actionsSignal;
    }

    /** The icons of the actions' buttons, by action id: the UI's icon set. */
    public rs.lib.mp.pixi.TextureAtlas getButtons() {
        return dpi.DpiScale.getInstance().getIconSet();
    }

    /** Plays the action: the part that knows its id runs it, else its track. */
    public void performAction(String actionId) {
        if (!getView().getParts().performTestAction(actionId)) playTrack(actionId);
    }

    public void playTrack(String trackId) {
    }

    /** Sets the scene up for a picture and calls back when it can be taken. */
    public void playShot(String shotId, Function0<Unit> callback) {
        takeShot(shotId, callback);
    }

    /** Sets the scene of the shot up; the callback runs when it is ready. Landscapes override either form. */
    public void takeShot(String shotId, Function0<Unit> callback) {
        takeShot(shotId, (platform.Action) callback::invoke);
    }

    public long getStateId() {
        return 0L;
    }

    @Override
    protected void doDispose() {
        if (loadTask != null && loadTask.isRunning()) loadTask.cancel();
        for (Task2 t : registeredTasks) {
            if (t.isRunning()) t.cancel();
        }
        registeredTasks.clear();
        setInfo(null);
        onEvent.removeAll();
        actionsSignal.removeAll();
        onLoadFinish.removeAll();
        onContentReady.removeAll();
        if (context != null) context.onChange.remove(lifeListener);
        super.doDispose();
    }

    private LandscapeParallax parallax;

    public LandscapeParallax getParallax() {
        if (parallax == null) parallax = new LandscapeParallax(getView());
        return parallax;
    }

    private final Object spineManager = new Object();

    /** The spine manager that the landscape's skeletons share. */
    public Object getSpineManager() {
        return spineManager;
    }

    /** Where the landscape's files are: "assets://landscape/<short id>" for a native landscape, else its local folder. */
    public String getDirUrl() {
        LandscapeInfo info = getInfoOrNull();
        if (info == null) return "assets://landscape";
        String local = info.getLocalPath();
        if (local != null) return yo.lib.mp.model.landscape.NativeLandscapeIds.isNative(info.getId()) ? "assets://" + local : local;
        return "assets://landscape/" + yo.lib.mp.model.landscape.NativeLandscapeIds.findShortId(info.getId());
    }

    public String getAssetsPath() {
        return getDirUrl();
    }

    /** The folder of the landscape's own resources. */
    public String resourcePath() {
        return getDirUrl();
    }

    /** Shows the panel's container over the landscape's view, at the panel's layer index. */
    public void addLayer(rs.lib.mp.pixi.UiPanel panel) {
        Container target = getView() != null ? getView() : this;
        int index = Math.min(panel.getLayer(), target.getChildren().size());
        target.addChildAt(panel.getContainer(), index);
    }

    /** The light on the landscape: it colours what stands at a distance. */
    public AppContext getLightModel() {
        return getContext();
    }

    public rs.core.thread.ThreadController getMainThread() {
        return geometry.Platform.INSTANCE.getMainThread();
    }

    /** The camera of the view: where the landscape is looked at from. */
    public scene.Camera getCamera() {
        if (view == null) throw new IllegalStateException("the landscape has no view yet");
        return view.getCamera();
    }

    private final ArrayList<scenery.ColorTransform> colorTransforms = new ArrayList<>();

    /** The extra colour transforms of the scene, applied over its light. */
    public ArrayList<scenery.ColorTransform> getColorTransforms() {
        return colorTransforms;
    }

    /** The size of the landscape on the view. */
    public int getLandscapeWidth() {
        return viewWidth;
    }

    public int getLandscapeHeight() {
        return viewHeight;
    }

    private render.Projector projector;

    /** Projects depth onto the view, for landscapes that draw in depth. */
    public render.Projector getProjector() {
        return projector;
    }

    public void setProjector(render.Projector value) {
        projector = value;
    }

    /** What the landscape is drawn on: its view, with its bounds. */
    public LandscapeView getStageContext() {
        return view;
    }

    private boolean preloaded;

    /** The preload has started; the landscape waits for it until {@link #preloadFinished}. */
    public void onPreloadTaskStart(Task2 task) {
        preloaded = false;
    }

    /** The preload has done what the landscape waits for before it shows; the rest goes on. */
    public void preloadFinished(Task2 task) {
        preloaded = true;
    }

    public boolean isPreloaded() {
        return preloaded;
    }

    private final EventListener<DeltaEvent> lifeListener = e -> {
        yo.lib.mp.gl.landscape.context.LandscapeContextDelta d = (yo.lib.mp.gl.landscape.context.LandscapeContextDelta) e.getDelta();
        if (d.all || d.season) doLifeUpdate();
    };

    /** The season has changed: the landscape shows what lives in it now. */
    protected void doLifeUpdate() {
    }

    /** What loads the landscape's work: a task given to it is cancelled with the landscape. */
    public Landscape getLoader() {
        return this;
    }

    public void enqueue(Task2 task) {
        registerTask(task);
    }

    /** Takes a shot as {@link #takeShot(String, Function0)} does; the action runs when it is taken. */
    public void takeShot(String shotId, platform.Action callback) {
        callback.run();
    }

    private physics.PhysicsSpace physicsSpace;

    /** The space the landscape's physics bodies move in, stepped by its context's ticker. */
    public physics.PhysicsSpace getPhysicsSpace() {
        if (physicsSpace == null) physicsSpace = new physics.PhysicsSpace(getContext().getTicker());
        return physicsSpace;
    }

    /** The view the landscape shows on (other name of getView). */
    public LandscapeView screen() {
        return getView();
    }

    /** The width of the landscape's view. */
    public float getScreenWidth() {
        return getView().getWidth();
    }

    public LandscapeView view() {
        return getView();
    }

    /** The queue of the landscape's thread: what is posted runs after the current work. */
    public rs.core.thread.ThreadController getMainQueue() {
        return getThreadController();
    }

    private final Environment environment = new Environment();

    /** The surroundings the renderer draws the landscape in: its atmosphere (haze). */
    public Environment getEnvironment() {
        return environment;
    }

    public static class Environment {
        private final Atmosphere atmosphere = new Atmosphere();

        public Atmosphere getAtmosphere() {
            return atmosphere;
        }
    }

    public static class Atmosphere {
        private final AtmosphereParams trackParams = new AtmosphereParams();

        /** The haze of the track that plays. */
        public AtmosphereParams getTrackParams() {
            return trackParams;
        }
    }

    public static class AtmosphereParams {
        public boolean enabled;
        public float density;
        public float distance;
        public float intensity;

        public void setEnabled(boolean value) {
            enabled = value;
        }

        public void setDensity(float value) {
            density = value;
        }

        public void setDistance(float value) {
            distance = value;
        }

        public void setIntensity(float value) {
            intensity = value;
        }
    }

    public rs.lib.mp.pixi.Stage requireStage() {
        rs.lib.mp.pixi.Stage stage = getStage();
        if (stage == null) throw new IllegalStateException("landscape is not on the stage");
        return stage;
    }

    public float getViewportWidth() {
        return getViewWidth();
    }

    public float getViewportHeight() {
        return getViewHeight();
    }

    // What the weather detail widgets (weather2) read: the weather shown, the text format and tint of their labels.
    public final LandscapeWeather model = new LandscapeWeather();
    private final text.TextFormat textFormat = new text.TextFormat(fonts.FontRegistry.INSTANCE.getDefaultFont(), 16);

    public text.TextFormat getTextFormat() {
        return textFormat;
    }

    public int getMultColor() {
        return 0xffffff;
    }

    public label.TextLabel createTextLabel(String name) {
        label.TextLabel textLabel = label.LabelFactory.INSTANCE.create(textFormat);
        textLabel.setName(name);
        return textLabel;
    }

    // What the wizard's horizon page (yo.lib.mp.window.edit.HorizonPage) uses of the landscape.

    /** The root of the landscape's display. */
    public Landscape getRoot() {
        return this;
    }

    /** The container that the land (a photo's pixels) is drawn in. */
    public rs.lib.mp.pixi.Container getLandContainer() {
        return getView().getContainer();
    }

    /** The landscape as its model: its controller and the info it holds. */
    public Landscape getModel() {
        return this;
    }

    public Landscape getInfoHolder() {
        return this;
    }

    public LandscapeInfo getMainInfo() {
        return getInfo().getMainInfo();
    }

    private final GestureController gestureController = new GestureController();

    public GestureController getController() {
        return gestureController;
    }

    public static final class GestureController {
        private final Gestures gestures = new Gestures();

        public Gestures getGestures() {
            return gestures;
        }
    }

    /** Whether taps on the landscape reach its objects; the edit pages turn them off. */
    public static final class Gestures {
        private boolean enabled = true;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean value) {
            enabled = value;
        }
    }

    /** Whether the landscape's content still loads; {@link #onFinish} tells when it is done. */
    public boolean isLoading() {
        return isContentPending();
    }

    public final EventSignal<Object> onFinish = onLoadFinish;

    /** Sets the scene of the shot up, as {@link #takeShot(String, Function0)}. */
    public void loadShot(String shotId, Function0<Unit> callback) {
        takeShot(shotId, callback);
    }
}
