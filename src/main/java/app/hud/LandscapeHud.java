package app.hud;

import app.landscape.download.Landscape;
import app.landscape.download.LandscapeController;
import app.landscape.download.LandscapeNest;
import app.runner.BaseRunner;
import rs.core.event.EventListener;
import rs.core.thread.ThreadController;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;
import view.AppView;
import view.ViewController;

/**
 * The HUD of the main screen, over the landscape. It takes the size of the stage, and is laid out
 * again whenever the stage is resized: the landscape nest fills it, and a subclass places its
 * panels ({@link #doLayout()}), which it makes once, when the HUD first reaches the stage
 * ({@link #createChildren()}). Swiping the HUD away and back moves its panels by the shown share
 * ({@link #onHudTransition(float)}, 0 hidden, 1 shown).
 */
public abstract class LandscapeHud extends ViewController {
    private final AppView view;
    protected float horizontalGap;
    protected float verticalGap;
    private LandscapeController landscapeController;
    private float hideOffset;
    private float hudFraction = 1f;
    private boolean hudOpening = true;

    private final LandscapeHost landscapeHost = new LandscapeHost();
    private ViewController nanoMonitor;
    private BaseRunner game;

    private final EventListener<Object> resizeListener = e -> fitStage();

    public LandscapeHud(AppView view) {
        this.view = view;
        addChild(landscapeHost);
    }

    /** Holds the landscape nest under the panels; while a game runs over it, it takes no touches. */
    public final class LandscapeHost extends Container {
        public LandscapeNest getLandscapeNest() {
            return LandscapeHud.this.getLandscapeNest();
        }

        public boolean isTouchable() {
            return isInteractiveChildren();
        }

        public void setTouchable(boolean value) {
            setInteractiveChildren(value);
        }

        public LandscapeNest getNest() {
            return getLandscapeNest();
        }

        public Landscape getLandscape() {
            return getLandscapeNest().getLandscape();
        }

        /** Dispatches a LandscapeChangeEvent when the nest switches landscapes. */
        public rs.core.event.EventSignal<Object> getOnSwitch() {
            return getLandscapeNest().getOnLandscapeChange();
        }

        /** Lays the HUD out again. */
        public void relayout() {
            LandscapeHud.this.invalidate();
        }
    }

    public LandscapeHost getLandscapeHost() {
        return landscapeHost;
    }

    /** The debug monitor's panel, made when first asked for; the layout places it. */
    public ViewController getNanoMonitor() {
        if (nanoMonitor == null) nanoMonitor = new ViewController();
        return nanoMonitor;
    }

    /** The game that runs over the landscape. */
    public void setGame(BaseRunner value) {
        game = value;
    }

    public void clearGame() {
        game = null;
    }

    /** Shows the HUD whole. */
    public void show() {
        setVisible(true);
        onHudTransition(1f);
    }

    /** Starts the HUD once its stage runs. */
    public void start() {
        setPlay(true);
    }

    public AppView getView() {
        return view;
    }

    public int getMode() {
        return view.getMode();
    }

    public LandscapeController getLandscapeController() {
        return landscapeController;
    }

    /** Shows the landscapes that controller runs, under the panels. */
    public void setLandscapeController(LandscapeController value) {
        LandscapeNest old = landscapeController == null ? null : landscapeController.getNest();
        if (old != null && old.getParent() == landscapeHost) landscapeHost.removeChild(old);
        landscapeController = value;
        if (value != null) landscapeHost.addChild(value.getNest());
        invalidate();
    }

    public LandscapeNest getLandscapeNest() {
        return landscapeController == null ? null : landscapeController.getNest();
    }

    public Landscape getLandscape() {
        return getLandscapeNest().getLandscape();
    }

    public ThreadController getThreadController() {
        return requireStage().getThreadController();
    }

    public void invalidateLayout() {
        invalidate();
    }

    /** Makes the HUD's panels. */
    protected abstract void createChildren();

    @Override
    protected void doInit() {
        super.doInit();
        createChildren();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        requireStage().resizeSignal.add(resizeListener);
        fitStage();
    }

    @Override
    protected void doStageRemoved() {
        Stage stage = getStage();
        if (stage != null) stage.resizeSignal.remove(resizeListener);
        super.doStageRemoved();
    }

    private void fitStage() {
        Stage stage = getStage();
        if (stage == null) return;
        float w = getWidth(), h = getHeight();
        setSize(stage.getViewportWidth(), stage.getViewportHeight());
        if (Float.compare(w, getWidth()) != 0 || Float.compare(h, getHeight()) != 0) onResize.dispatch(null);
    }

    @Override
    protected void doLayout() {
        LandscapeNest nest = getLandscapeNest();
        if (nest != null) nest.setBounds(0f, 0f, getWidth(), getHeight());
        if (overlay != null) overlay.setSize(getWidth(), getHeight());
        onLayout.dispatch(null);
    }

    /** How far the panels move up out of sight while the HUD is hidden. */
    public float getHideOffset() {
        return hideOffset;
    }

    public void setHideOffset(float value) {
        hideOffset = value;
    }

    /** The share of the HUD shown: 0 swiped away, 1 shown. */
    public float getHudFraction() {
        return hudFraction;
    }

    public void onSwipeProgress(float progress) {
        onHudTransition(progress);
    }

    /** The swipe ends and the HUD goes to open (shown) or closed. */
    public void onSwipeSnap(float progress, boolean open) {
        hudOpening = open;
        onHudTransition(progress);
    }

    public void onSwipeComplete(float progress) {
        onHudTransition(progress);
        invalidate();
    }

    /** Whether the last swipe went to show the HUD. */
    public boolean isHudOpening() {
        return hudOpening;
    }

    protected void onHudTransition(float fraction) {
        hudFraction = fraction;
    }

    /** The button that has the focus, for key and TV remote navigation; none by default. */
    public DisplayObject getFocusedButton() {
        return null;
    }

    /** The HUD took a new size, the stage's. */
    public final rs.core.event.EventSignal<Object> onResize = new rs.core.event.EventSignal<>();

    /** The radar button and the report-weather button, where the HUD shows them (set by the subclass that makes them). */
    protected rs.lib.mp.gl.ui.RsButton radarButton;
    protected rs.lib.mp.gl.ui.RsButton reportWeatherButton;
    /** The header with the location button, where the HUD shows one (an app.header.Header). */
    public DisplayObject header;

    public rs.lib.mp.gl.ui.RsButton getRadarButton() {
        return radarButton;
    }

    public rs.lib.mp.gl.ui.RsButton getReportWeatherButton() {
        return reportWeatherButton;
    }

    private final EggHunt eggHunt = new EggHunt();

    /** The Easter egg hunt over the landscape. */
    public EggHunt getEggHunt() {
        return eggHunt;
    }

    public static class EggHunt {
        private final State state = new State();

        public State getState() {
            return state;
        }

        /** The hunt's state, kept in the options. */
        public static class State {
            public void setWelcomeSeen(boolean value) {
                yo.lib.mp.model.options.EggHuntOptions.INSTANCE.setWelcomeSeen(value);
            }
        }
    }

    /** The HUD was laid out. */
    public final rs.core.event.EventSignal<Object> onLayout = new rs.core.event.EventSignal<>();

    private final TopPanel topPanel = new TopPanel();

    /** The top of the HUD: the temperature, and the weather details under it. */
    public TopPanel getTopBar() {
        return topPanel;
    }

    public TopPanel getTopPanel() {
        return topPanel;
    }

    /** The colour of the HUD's texts, from the stage's theme. */
    public int getTextColor() {
        return requireStage().getTheme().getTextColor();
    }

    private final BottomPanel bottomPanel = new BottomPanel();
    private SwipeHudPanel swipeHudPanel;

    /** The bottom of the HUD: the time line. */
    public BottomPanel getBottomPanel() {
        return bottomPanel;
    }

    /** The panel that a swipe shows and hides the HUD with. */
    public SwipeHudPanel getHud() {
        if (swipeHudPanel == null) swipeHudPanel = new SwipeHudPanel(this);
        return swipeHudPanel;
    }

    public rs.core.event.EventSignal<Object> getOnLayout() {
        return onLayout;
    }

    /** The text style of the HUD's labels. */
    public text.TextFormat getFontStyle() {
        return requireStage().getUiManager().getFontManager().getDefaultStyle();
    }

    public rs.lib.mp.pixi.Renderer getRenderer() {
        return requireStage().getRenderer();
    }

    // What the promo scenes (weather.WeatherScene) drive: the HUD's animations, the layer over the
    // landscape that they fade, and where a swipe of the time starts (the landscape host).

    private final Controls controls = new Controls();
    private final SwipePanel swipePanel = new SwipePanel();

    public Controls getController() {
        return controls;
    }

    private rs.lib.mp.pixi.ColorRect overlay;

    /**
     * A white cover over the HUD and the landscape, put on top when a scene first asks for it; the
     * scene fades it out to show what is under it.
     */
    public DisplayObject getOverlay() {
        if (overlay == null) {
            overlay = new rs.lib.mp.pixi.ColorRect();
            overlay.setColor(0xffffff);
            overlay.setSize(getWidth(), getHeight());
            addChild(overlay);
        }
        return overlay;
    }

    public SwipePanel getPanel() {
        return swipePanel;
    }

    public final class Controls {
        private final Animator animator = new Animator();

        public Animator getAnimator() {
            return animator;
        }
    }

    /** The HUD's swipe: cancelling it shows the HUD as it stands, no longer moving. */
    public final class Animator {
        public void cancel() {
            hudOpening = false;
        }
    }

    public final class SwipePanel {
        public SwipePanel getContent() {
            return this;
        }

        public DisplayObject getSwipeTarget() {
            return landscapeHost;
        }
    }

    private app.view.HostView hostView;

    /** What hosts this HUD: the screen, the window's mode and the HUD's model. */
    public app.view.HostView getHostView() {
        if (hostView == null) hostView = new app.view.HostView(this);
        return hostView;
    }

    /** Where the landscape shows, and says when it switches. */
    public LandscapeHost getLandscapeView() {
        return landscapeHost;
    }

    /** 1 while a game runs over the landscape, else 0. */
    public int getOverlayMode() {
        return game == null ? 0 : 1;
    }

    private landscape.ui.WinScreenPanel actionsPanel;

    /** The landscape's actions, made when first asked for; the layout places it. */
    public landscape.ui.WinScreenPanel getActionsPanel() {
        if (actionsPanel == null) actionsPanel = new landscape.ui.WinScreenPanel(this);
        return actionsPanel;
    }

    private final state.ScreenState screenState = new state.ScreenState(this);

    public state.ScreenState getScreenState() {
        return screenState;
    }

    /** The theme of the HUD's controls: the stage's. */
    public rs.lib.mp.gl.ui.UiTheme getTheme() {
        rs.lib.mp.pixi.Stage stage = getStage();
        return stage == null ? null : stage.getTheme();
    }

    private app.window.LandscapeWindow landscapeWindow;

    /** The window that shows this HUD (set as the window's scene takes it). */
    public app.window.LandscapeWindow getLandscapeWindow() {
        return landscapeWindow;
    }

    public void setLandscapeWindow(app.window.LandscapeWindow value) {
        landscapeWindow = value;
    }

    private final PreviewState previewState = new PreviewState();

    /** Whether a landscape is shown on trial, to be kept or dropped for the location. */
    public PreviewState getPreviewState() {
        return previewState;
    }

    public static class PreviewState {
        public boolean enabled;
    }

    /** The theme that the HUD's buttons take, the stage's. */
    public rs.lib.mp.gl.ui.UiTheme theme() {
        return requireStage().getTheme();
    }

    private Container overlayLayer;

    /** The layer over the panels that debug and tool panels are put on. */
    public Container overlay() {
        if (overlayLayer == null) {
            overlayLayer = new Container();
            addChild(overlayLayer);
        }
        return overlayLayer;
    }

    private int pendingCount;

    /** How many dialogs are open over the HUD; the view buttons stay hidden while any is. */
    public int getPendingCount() {
        return pendingCount;
    }

    // What the info flow (InfoFlowController) reads of the HUD.

    private root.RootView rootView;

    /** The root of the HUD's views: the landscape nest, its scene model, the window's navigator. */
    public root.RootView getRootView() {
        LandscapeNest nest = getLandscapeNest();
        if (rootView == null || rootView.getLandscapeView() != nest) rootView = new root.RootView(nest, getLandscapeWindow());
        return rootView;
    }

    /** A new skin for a panel of the HUD, in the theme's panel alpha. */
    public DisplayObject getSkin() {
        rs.lib.mp.gl.ui.AlphaSkin skin = new rs.lib.mp.gl.ui.AlphaSkin();
        Object alpha = requireStage().getUiManager().getStyleSheet().getPanelStyle().get("backgroundAlpha");
        if (alpha instanceof Number) skin.setBackgroundAlpha(((Number) alpha).floatValue());
        return skin;
    }

    /** Told when the HUD's state changes (a modal opens or closes over it). */
    public final rs.core.event.EventSignal<Object> onStateChange = new rs.core.event.EventSignal<>();
    private boolean modalOpen;

    public boolean isModalOpen() {
        return modalOpen;
    }

    public void setModalOpen(boolean value) {
        if (modalOpen == value) return;
        modalOpen = value;
        onStateChange.dispatch(null);
    }

    private WeatherController weatherController;

    public WeatherController getWeatherController() {
        if (weatherController == null) weatherController = new WeatherController(getLandscapeNest().getLandscapeContext());
        return weatherController;
    }

    /** The weather of the HUD's panels: its each-day model changes with the context's weather or day. */
    public static final class WeatherController {
        private final EachDayModel eachDayModel = new EachDayModel();

        WeatherController(yo.lib.mp.gl.landscape.context.AppContext context) {
            context.onChange.add((EventListener<rs.core.event.DeltaEvent>) e -> {
                yo.lib.mp.gl.landscape.context.LandscapeContextDelta d = (yo.lib.mp.gl.landscape.context.LandscapeContextDelta) e.getData();
                if (d.all || d.weather || d.dayChanged) eachDayModel.onChange.dispatch(null);
            });
        }

        public EachDayModel getEachDayModel() {
            return eachDayModel;
        }
    }

    public static final class EachDayModel {
        public final rs.core.event.EventSignal<Object> onChange = new rs.core.event.EventSignal<>();
    }

    private final EachDayController eachDayController = new EachDayController();

    public EachDayController getEachDayController() {
        return eachDayController;
    }

    /** The HUD's each-day strip: where it stands, for the panels placed beside it. */
    public static final class EachDayController {
        private final widget.UiContainer container = new widget.UiContainer();

        public widget.UiContainer getContainer() {
            return container;
        }
    }

    /** The time line of the HUD's bottom panel. */
    public app.timebar.TimeBar getTimeBar() {
        return getBottomPanel().getTimeBar();
    }

    private ForecastController forecastController;

    /** The forecast panel's controller, over a root of this HUD's window and landscape host (the tablet sets its own). */
    public ForecastController getForecastController() {
        if (forecastController == null) forecastController = new ForecastController(this, null, null);
        return forecastController;
    }

    root.CopyrightBar createForecastBar() {
        root.CopyrightBar bar = new root.CopyrightBar(getLandscapeWindow(), getLandscapeHost());
        addChild(bar);
        return bar;
    }

    private RootViewController timelineController;

    /** The time bar, kept in step with the scene's moment by its controller; made when first asked for. */
    public timebar.TimeBarView getTimeline() {
        if (timelineController == null) timelineController = new RootViewController(getRootView());
        return timelineController.getOrCreateView();
    }

    // What the tablet HUD (TabletScreenController) makes and places.

    private HudRoot hudRoot;

    /** The layer of the tablet HUD's panels. */
    public HudRoot getRoot() {
        if (hudRoot == null) {
            hudRoot = new HudRoot();
            addChild(hudRoot);
        }
        return hudRoot;
    }

    private TopBarController topBarController;
    private TimelineController tabletTimelineController;
    private InspectorController inspectorController;
    private DrawerController drawerController;
    private MessagesController messagesController;
    private PrecipitationChance precipitationChance;
    private Container background;
    private HomeTvPanel homePanel;
    private rs.lib.mp.gl.ui.RsButton landscapeButton;
    private final EventListener<Object> precipitationListener = e -> invalidate();
    private final EventListener<Object> homePanelListener = e -> {
        app.location.LocationManager locations = yo.lib.mp.model.YoModel.INSTANCE.getLocationManager();
        getLandscapeWindow().maskDialog().showHomeConfirmation(locations.getResolvedLocationId());
    };

    public TopBarController getTopBarController() { return topBarController; }
    public void setTopBarController(TopBarController value) { topBarController = value; }
    public TimelineController getTimelineController() { return tabletTimelineController; }
    public void setTimelineController(TimelineController value) { tabletTimelineController = value; }
    public void setForecastController(ForecastController value) { forecastController = value; }
    public InspectorController getInspectorController() { return inspectorController; }
    public void setInspectorController(InspectorController value) { inspectorController = value; }
    public DrawerController getDrawerController() { return drawerController; }
    public void setDrawerController(DrawerController value) { drawerController = value; }
    public MessagesController getMessagesController() { return messagesController; }
    public void setMessagesController(MessagesController value) { messagesController = value; }
    public PrecipitationChance getPrecipitationChance() { return precipitationChance; }
    public void setPrecipitationChance(PrecipitationChance value) { precipitationChance = value; }
    /** Lays the HUD out again when the precipitation chance block changes size. */
    public EventListener<Object> getPrecipitationListener() { return precipitationListener; }
    public Container getBackground() { return background; }
    public void setBackground(Container value) { background = value; }
    public HomeTvPanel getHomePanel() { return homePanel; }
    public void setHomePanel(HomeTvPanel value) { homePanel = value; }
    /** The home panel's tap asks whether the shown location is to be the home location. */
    public EventListener<Object> getHomePanelListener() { return homePanelListener; }
    public rs.lib.mp.gl.ui.RsButton getLandscapeButton() { return landscapeButton; }
    public void setLandscapeButton(rs.lib.mp.gl.ui.RsButton value) { landscapeButton = value; }

    /** The size of the round buttons' icons. */
    public float getIconSize() {
        return 24 * requireStage().getUiManager().getScale();
    }

    private final NotificationController notificationController = new NotificationController();

    public NotificationController getNotificationController() {
        return notificationController;
    }

    /** The notification shown over the HUD, none while there is none to show. */
    public static final class NotificationController {
        private widget.UiContainer panel;

        public widget.UiContainer getPanel() {
            return panel;
        }

        public void setPanel(widget.UiContainer value) {
            panel = value;
        }
    }

    private badges.BadgeContainer badgeContainer;

    /** The holiday, egg hunt and platform badges, made when first asked for. */
    public badges.BadgeContainer getBadgeContainer() {
        if (badgeContainer == null) badgeContainer = new badges.BadgeContainer(view.landscapeWindow().gameView);
        return badgeContainer;
    }

    private final App app = new App();

    /** The app as the HUD's buttons reach it: the window's commands and the locations. */
    public App getApp() {
        return app;
    }

    public final class App {
        public AppView.Commands getRouter() {
            return view.getCommands();
        }

        public App getLocationModel() {
            return this;
        }

        public app.location.LocationManager getManager() {
            return yo.lib.mp.model.YoModel.INSTANCE.getLocationManager();
        }
    }

    // What the wizard's pages (yo.lib.mp.window.edit) use of the HUD.

    private rs.lib.mp.pixi.ColorRect glass;

    /** The clear layer over the landscape; the edit pages put their controls just above it. */
    public rs.lib.mp.pixi.ColorRect getGlass() {
        if (glass == null) {
            glass = new rs.lib.mp.pixi.ColorRect();
            glass.setAlpha(0f);
            glass.setName("glass");
            addChild(glass);
        }
        return glass;
    }

    public TopPanel getTopControls() {
        return getTopPanel();
    }

    public BottomPanel getBottomControls() {
        return getBottomPanel();
    }

    public void updateLayout() {
        invalidateLayout();
    }

    public BottomPanel getBottomBar() {
        return getBottomPanel();
    }

    /** The space kept between the bottom bar and what is laid out over it. */
    public float getBottomMargin() {
        return verticalGap;
    }

    private boolean editMode;

    /** The edit mode: the HUD's panels hide (when hidePanels) so that a wizard page has the screen. */
    public void enterEditMode(boolean hidePanels, int mode) {
        editMode = true;
        if (hidePanels) {
            getTopPanel().setVisible(false);
            getBottomPanel().setVisible(false);
        }
        invalidateLayout();
    }

    public void exitEditMode(boolean keepPanelsHidden) {
        editMode = false;
        getTopPanel().setVisible(!keepPanelsHidden);
        getBottomPanel().setVisible(!keepPanelsHidden);
        invalidateLayout();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public TopPanel topPanel() {
        return getTopPanel();
    }

    /** The bar of the HUD's navigation, which a wizard page may hide while it has the bottom of the screen. */
    public BottomPanel navigationBar() {
        return getBottomBar();
    }

    /** The gap between the HUD's controls. */
    public float getGap() {
        return verticalGap;
    }

    private int bottomInset;

    /** The height that a wizard page's controls take at the bottom of the screen. */
    public void setBottomInset(int value) {
        bottomInset = value;
        invalidateLayout();
    }
}
