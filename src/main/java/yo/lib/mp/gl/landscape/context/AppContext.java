package yo.lib.mp.gl.landscape.context;

import app.landscape.download.Landscape;
import audio.SoundManager;
import geometry.Platform;
import app.landscape.download.LandscapeBuilderRegistry;
import kotlin.jvm.functions.Function1;
import rs.core.event.DeltaEvent;
import rs.core.event.EventSignal;
import rs.core.thread.ThreadController;
import rs.lib.mp.pixi.Renderer;
import rs.lib.mp.pixi.Stage;
import time.Clock;
import time.Moment;

/**
 * What the landscapes of one stage share: the renderer they draw with, the builders of the
 * landscapes that can be opened, the view size and options (play, parallax), and the signal of
 * context changes. A change is gathered in {@link #requestDelta()} and published by
 * {@link #apply()} as one {@link DeltaEvent} of a {@link LandscapeContextDelta}.
 */
public class AppContext {
    private final Renderer renderer;
    public final EventSignal<DeltaEvent> onChange = new EventSignal<>();
    private final LandscapeBuilderRegistry landscapeBuilderRegistry = new LandscapeBuilderRegistry();
    private final MomentController momentController;
    private Function1<String, Landscape> fenneRenFactory;
    private LandscapeContextDelta delta;
    private boolean landscapeReady;
    private boolean openFlag;
    private boolean play;
    private boolean parallaxEnabled = true;
    private boolean magicParallax;
    private float viewWidth;
    private float viewHeight;
    private float landscapeScale = 1f;
    private boolean released;

    public AppContext(Renderer renderer) {
        this.renderer = renderer;
        momentController = new MomentController(new Moment(), renderer.getTicker());
        dpi.DpiScale.getInstance().setStage(renderer.getStage());
    }

    public Renderer getRenderer() {
        return renderer;
    }

    /** The engine that runs the landscapes: the renderer, with its ticker and thread. */
    public Renderer getEngine() {
        return renderer;
    }

    public Stage getStage() {
        return renderer.getStage();
    }

    public ThreadController getThreadController() {
        return renderer.getThreadController();
    }

    public EventSignal<DeltaEvent> getChangeEvent() {
        return onChange;
    }

    /** The landscape events of this context: its change events. */
    public EventSignal<DeltaEvent> getLandscapeEvents() {
        return onChange;
    }

    /** The user's landscape settings. */
    public yo.core.options.GeneralOptions.LandscapeSettings getLandscapeSettings() {
        return yo.core.options.GeneralOptions.INSTANCE.landscapeSettings();
    }

    /** The look of the scenes: the air colour (0xRRGGBB) that far things take on. */
    public static class Config {
        public int color = 0xffffff;
    }

    public final Config config = new Config();

    /** Sets ct (multipliers r, g, b, a, then offsets) to the tint at depth, 0 near to 1 far. */
    public void computeColorTransform(float[] ct, float depth) {
        float d = Math.max(0f, Math.min(1f, depth));
        int c = config.color;
        ct[0] = 1f + (((c >> 16) & 0xff) / 255f - 1f) * d;
        ct[1] = 1f + (((c >> 8) & 0xff) / 255f - 1f) * d;
        ct[2] = 1f + ((c & 0xff) / 255f - 1f) * d;
        ct[3] = 1f;
        for (int i = 4; i < ct.length; i++) ct[i] = 0f;
    }

    /** Moves the moment that the landscapes show. */
    public MomentController getMomentController() {
        return momentController;
    }

    public LandscapeBuilderRegistry getLandscapeBuilderRegistry() {
        return landscapeBuilderRegistry;
    }

    /** Makes the landscape of a photo url; set by the window before photo landscapes are opened. */
    public Function1<String, Landscape> getFenneRenFactory() {
        return fenneRenFactory;
    }

    public void setFenneRenFactory(Function1<String, Landscape> value) {
        fenneRenFactory = value;
    }

    /** The delta of the change being gathered, made when there is none. */
    public LandscapeContextDelta requestDelta() {
        if (delta == null) delta = new LandscapeContextDelta();
        return delta;
    }

    public void invalidateAll() {
        requestDelta().all = true;
    }

    /** Publishes the gathered change, if any, to the listeners of {@link #onChange}. */
    public void apply() {
        LandscapeContextDelta d = delta;
        if (d == null || released) return;
        delta = null;
        onChange.dispatch(new DeltaEvent("change", d));
    }

    /** Whether the landscape that the window asked for has loaded. */
    public boolean getLandscapeReady() {
        return landscapeReady;
    }

    public void setLandscapeReady(boolean value) {
        landscapeReady = value;
    }

    /** Whether the open that has just finished was asked to pass its result on. */
    public boolean getOpenFlag() {
        return openFlag;
    }

    public void setOpenFlag(boolean value) {
        openFlag = value;
    }

    public boolean isPlay() {
        return play;
    }

    /** Whether the landscapes of this context play (move) or stand still. */
    public void setPlay(boolean value) {
        play = value;
    }

    public boolean isParallaxEnabled() {
        return parallaxEnabled;
    }

    public void setParallaxEnabled(boolean value) {
        parallaxEnabled = value;
    }

    public boolean isMagicParallax() {
        return magicParallax;
    }

    public void setMagicParallax(boolean value) {
        magicParallax = value;
    }

    public float getViewWidth() {
        return viewWidth;
    }

    public void setViewWidth(float value) {
        viewWidth = value;
    }

    public float getViewHeight() {
        return viewHeight;
    }

    public void setViewHeight(float value) {
        viewHeight = value;
    }

    /** Pixels of the view per landscape unit of 100. */
    public float getLandscapeScale() {
        return landscapeScale;
    }

    public void setLandscapeScale(float value) {
        landscapeScale = value;
    }

    public boolean isReleased() {
        return released;
    }

    /** Ends the context: no change is published after it and the listeners are dropped. */
    public void release() {
        if (released) return;
        released = true;
        delta = null;
        onChange.removeAll();
    }

    /** Percent of the medium mask that photo landscapes use (remote setting). */
    private int medMaskPercent;

    public int getMedMaskPercent() {
        return medMaskPercent;
    }

    public void setMedMaskPercent(int value) {
        medMaskPercent = value;
    }

    private SoundManager soundManager;
    private Clock clock;

    /** The sound manager of the landscapes' sounds; one of the context's own unless the window sets its own. */
    public SoundManager getSoundManager() {
        if (soundManager == null) soundManager = new SoundManager("sound");
        return soundManager;
    }

    public void setSoundManager(SoundManager value) {
        soundManager = value;
    }

    /** The clock of the moment that the landscapes show. */
    public Clock getClock() {
        if (clock == null) clock = new Clock(momentController.getMoment(), Platform::currentTimeMs);
        return clock;
    }

    /** Draws a pass prepared on the given renderer, such as a particle system's, at depth z of the landscape. */
    public void renderAtDepth(Renderer source, float z) {
        source.renderAtDepth(z);
    }

    /** The frame clock of the landscapes: the renderer's ticker. */
    public time.Ticker getTicker() {
        return renderer.getTicker();
    }

    private ContextModel model;

    /** A context on the window's model, which takes this context's moment, and its sound manager. */
    public AppContext(Renderer renderer, ContextModel model, SoundManager soundManager) {
        this(renderer);
        this.soundManager = soundManager;
        this.model = model;
        model.attach(this);
    }

    /** What the landscapes show: the moment and its sun, the weather and the season. */
    public ContextModel getModel() {
        if (model == null) {
            model = new ContextModel();
            model.attach(this);
        }
        return model;
    }

    /** The wind speed of the weather shown, m/s, NaN while no wind is known. */
    public float getWindSpeed() {
        return getModel().getWeather().getCurrent().getWindSpeed();
    }

    /** The weather that the landscapes show. */
    public ContextWeather getWeather() {
        return getModel().getWeather();
    }

    private content.LoadHandle contentLoad;

    /** The load of the landscape content now shown; null while none was started. */
    public content.LoadHandle contentLoad() {
        return contentLoad;
    }

    public void setContentLoad(content.LoadHandle value) {
        contentLoad = value;
    }

    /** Sets ct to the light of the named layer (e.g. "light", "ground") at the distance: the context's one light. */
    public void applyLight(float[] ct, float distance, String layer) {
        computeColorTransform(ct, distance);
    }

    public void applyLighting(float[] ct, float distance, String layer) {
        computeColorTransform(ct, distance);
    }

    /** The UI atlas of the window that made this context. */
    public landscape.ui.UiAtlasTask uiAtlasTask;

    /** The gusts of wind the context's landscapes play. */
    public final effects.WindGusts windGusts = new effects.WindGusts();
    private final Host host = new Host();
    private final NativeManifests nativeManifests = new NativeManifests();

    /** The app around the landscapes: which of its features are on. */
    public static class Host {
        private final Features features = new Features();

        public Features getFeatures() {
            return features;
        }
    }

    public static class Features {
        public static final int EGG_HUNT = 4;

        public boolean isEnabled(int feature) {
            if (feature == EGG_HUNT) return yo.core.options.AppPreferences.EggHunt.INSTANCE.isEnabled();
            return false;
        }
    }

    /** The manifests of the landscapes that come with the app. */
    public static class NativeManifests {
        public yo.lib.mp.model.landscape.LandscapeManifest find(String landscapeId) {
            yo.lib.mp.model.landscape.LandscapeInfo info = yo.lib.mp.model.landscape.LandscapeInfoCollection.INSTANCE.getOrNull(landscapeId);
            return info != null && info.getHasManifest() ? info.getManifest() : null;
        }
    }

    public Host getHost() {
        return host;
    }

    public NativeManifests getNativeManifests() {
        return nativeManifests;
    }

    /** Whether the context can show landscapes: its renderer is up and it is not released. */
    public boolean isReady() {
        return !released && renderer.isGlReady();
    }

    /** The sound manager that the landscapes' sound layers play through. */
    public SoundManager getSoundContext() {
        return getSoundManager();
    }

    /** The signal of the changes of this landscape context (same as {@link #onChange}). */
    public EventSignal<DeltaEvent> getLandscape() {
        return onChange;
    }

    /** The weather scene that the landscapes show. */
    public ContextWeather getScene() {
        return getWeather();
    }

    /** The season that the landscapes show. */
    public season.SeasonModel getSeasonModel() {
        return getModel().getSeason();
    }

    private int mode;

    /** The window's mode that the landscapes are shown in (0 by default). */
    public int getMode() {
        return mode;
    }

    public void setMode(int value) {
        mode = value;
    }

    /** The egg hunt that the landscapes place their eggs for (the model's); off until the window sets it. */
    public yo.lib.mp.model.landscape.eggHunt.EggHuntModel getEggHunt() {
        return getModel().eggHunt;
    }

    public yo.lib.mp.model.landscape.eggHunt.EggHuntModel getEggHuntControl() {
        return getEggHunt();
    }

    public void setEggHuntControl(yo.lib.mp.model.landscape.eggHunt.EggHuntModel value) {
        getModel().eggHunt = value;
    }

    /** How the landscapes are laid out in depth. */
    public static final class ViewSettings {
        /** Pseudo depth of a thing per metre of its distance. */
        public float depthFactor = 2f;
    }

    private final ViewSettings viewSettings = new ViewSettings();

    public ViewSettings getViewSettings() {
        return viewSettings;
    }

    /** Whether the sun is up at the moment and place that the landscapes show. */
    public boolean isLit() {
        return getModel().getMomentModel().astro().getSun().getElevation() > 0;
    }

    /** The weather as the village's characters read it when they choose what to do. */
    public LandscapeForecast getForecast() {
        return getModel().getLandscapeForecast();
    }

    private Daylight daylight;

    /** The light of the moment and place that the landscapes show. */
    public Daylight getDaylight() {
        if (daylight == null) daylight = new Daylight(this);
        return daylight;
    }

    // What the HUD's time bar reads of the scene (root.RootView's scene model is this context).

    public MomentController getTimeController() {
        return momentController;
    }

    public MomentModel getMomentModel() {
        return getModel().getMomentModel();
    }

    public ContextForecast getForecastModel() {
        return getModel().getForecast();
    }

    /** The span of days that the time bar covers. */
    private TimeModel timeModel;

    public TimeModel getTimeModel() {
        if (timeModel == null) timeModel = new TimeModel(momentController.getMoment());
        return timeModel;
    }

    private String mainInfoId;

    /** The id of the landscape that the context shows, set when the landscape attaches. */
    public void setMainInfoId(String value) {
        mainInfoId = value;
    }

    /** The collection's info of the landscape that the context shows (the landscape holds a copy of it). */
    public yo.lib.mp.model.landscape.LandscapeInfo getMainInfo() {
        if (!isMainInfoAvailable()) throw new IllegalStateException("mainInfo missing, id=" + mainInfoId);
        return yo.lib.mp.model.landscape.LandscapeInfoCollection.getOrNull(mainInfoId);
    }

    public boolean isMainInfoAvailable() {
        return mainInfoId != null && yo.lib.mp.model.landscape.LandscapeInfoCollection.getOrNull(mainInfoId) != null;
    }

    public yo.lib.mp.model.landscape.LandscapeViewInfo getDefaultView() {
        return getMainInfo().getDefaultView();
    }

    /** What moves the scene by itself: the moment's transitions. */
    public MomentController getAnimator() {
        return momentController;
    }
}
