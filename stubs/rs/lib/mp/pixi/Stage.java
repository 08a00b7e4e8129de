// Stand-in for the renderer (not the real engine): the root of a display tree.
package rs.lib.mp.pixi;

import rs.core.event.EventSignal;
import rs.core.thread.ThreadController;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.gl.ui.UiTheme;
import time.Ticker;

/**
 * The root that a renderer shows. Pointer events handed to {@link #dispatchMotion} go to the
 * object under the pointer and its ancestors (until one consumes it), then to the stage's own
 * {@link #onMotion}; moves of the pointers also make pan steps, and moves of two or more pointers
 * pinch steps.
 */
public class Stage extends Container {
    private final Renderer renderer;
    public final EventSignal<PanEvent> panSignal = new EventSignal<>();
    public final EventSignal<ZoomEvent> scaleSignal = new EventSignal<>();
    public final EventSignal<Object> resizeSignal = new EventSignal<>();
    private final EventSignal<Object> orientationSignal = new EventSignal<>();
    private boolean portrait;
    private final HitTester hitTester = new HitTester(this);
    private boolean panning;
    private boolean zooming;
    private float lastCenterX;
    private float lastCenterY;
    private float lastSpread;
    private UiManager uiManager;

    public Stage(Renderer renderer) {
        this.renderer = renderer;
        stage = this;
        resizeSignal.add(e -> {
            if (isPortrait() == portrait) return;
            portrait = !portrait;
            orientationSignal.dispatch(null);
        });
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public Ticker getTicker() {
        return renderer.getTicker();
    }

    public ThreadController getThreadController() {
        return renderer.getThreadController();
    }

    /** The UI manager of this stage's widgets (scale, fonts, theme); made on first use. */
    public UiManager getUiManager() {
        if (uiManager == null) uiManager = new UiManager(this);
        return uiManager;
    }

    public UiManager uiManager() {
        return getUiManager();
    }

    public UiTheme getTheme() {
        return getUiManager().getTheme();
    }

    /** Whether the surface is higher than wide. */
    public boolean isPortrait() {
        return renderer.getHeight() > renderer.getWidth();
    }

    /** Tells that the surface turned between portrait and landscape. */
    public EventSignal<Object> orientationSignal() {
        return orientationSignal;
    }

    public HitTester hitTester() {
        return hitTester;
    }

    @Override
    protected float getLocalWidth() {
        return renderer.getWidth();
    }

    @Override
    protected float getLocalHeight() {
        return renderer.getHeight();
    }

    public float getViewportWidth() {
        return renderer.getWidth();
    }

    public float getViewportHeight() {
        return renderer.getHeight();
    }

    /** 1 portrait (narrower than tall), 2 landscape. */
    public int getOrientation() {
        return renderer.getWidth() < renderer.getHeight() ? 1 : 2;
    }

    public void dispatchMotion(MotionEvent e) {
        DisplayObject hit = hitTester.hitTest(e.getX(), e.getY());
        e.setTarget(hit);
        for (DisplayObject o = hit; o != null && o != this && !e.getConsumed(); o = o.getParent()) {
            o.onMotion.dispatch(e);
        }
        onMotion.dispatch(e);
        detectGestures(e, hit != null ? hit : this);
    }

    private void detectGestures(MotionEvent e, DisplayObject target) {
        int n = e.getPointerCount();
        float cx = 0f, cy = 0f;
        for (int i = 0; i < n; i++) {
            cx += e.getX(i) / n;
            cy += e.getY(i) / n;
        }
        float spread = 0f;
        for (int i = 0; i < n; i++) {
            spread += (float) Math.hypot(e.getX(i) - cx, e.getY(i) - cy) / n;
        }
        boolean ends = e.isCanceled() || e.getAction() == 1;
        if (e.isMove()) {
            if (!panning) {
                panning = true;
                panSignal.dispatch(new PanEvent(1, 0f, 0f, e, target));
            } else {
                panSignal.dispatch(new PanEvent(0, cx - lastCenterX, cy - lastCenterY, e, target));
            }
            if (n > 1 && lastSpread > 0f) {
                if (!zooming) {
                    zooming = true;
                    scaleSignal.dispatch(new ZoomEvent(1, 1f, cx, cy, target));
                }
                scaleSignal.dispatch(new ZoomEvent(0, spread / lastSpread, cx, cy, target));
            }
        }
        if (ends || e.isUp() || e.isDown()) {
            if (zooming && (ends || n - (e.isUp() ? 1 : 0) < 2)) {
                zooming = false;
                scaleSignal.dispatch(new ZoomEvent(2, 1f, cx, cy, target));
            }
            if (panning && ends) {
                panning = false;
                panSignal.dispatch(new PanEvent(2, 0f, 0f, e, target));
            }
        }
        lastCenterX = cx;
        lastCenterY = cy;
        lastSpread = n > 1 ? spread : 0f;
    }

    private int color;
    private final AtlasLoader atlasLoader = new AtlasLoader();
    private final Layers layers = new Layers();

    /** The colour the stage is cleared with, 0xRRGGBB. */
    public int getColor() {
        return color;
    }

    public void setColor(int value) {
        color = value;
    }

    /** Adds a texture atlas that the stage's objects may take textures from. */
    public void addAtlas(TextureAtlas atlas) {
        atlasLoader.add(atlas);
    }

    public AtlasLoader getAtlasLoader() {
        return atlasLoader;
    }

    public Layers getLayers() {
        return layers;
    }

    /** The atlases of the stage; its listener hears each atlas that is added. */
    public static class AtlasLoader {
        public interface Listener {
            void onAtlasAdded(TextureAtlas atlas);
        }

        public Listener listener;
        private final java.util.ArrayList<TextureAtlas> atlases = new java.util.ArrayList<>();

        public void add(TextureAtlas atlas) {
            if (atlas == null) return;
            atlases.add(atlas);
            if (listener != null) listener.onAtlasAdded(atlas);
        }

        public java.util.List<TextureAtlas> getAtlases() {
            return atlases;
        }
    }

    /** The stage's layers; the root layer is ready at once, as nothing is drawn. */
    public static class Layers {
        public rs.core.task.Task2 getRoot() {
            return new rs.core.task.Task2() {
                @Override
                protected void doStart() {
                    done();
                }
            };
        }
    }

    private final Root root = new Root();

    /** The root of the stage's tree: its onChange tells that the stage was resized. */
    public Root getRoot() {
        return root;
    }

    public class Root {
        public final EventSignal<rs.core.event.Event> onChange = new EventSignal<>();

        Root() {
            resizeSignal.add(e -> onChange.dispatch(new rs.core.event.Event(rs.core.event.Event.change())));
        }

        private final widgets.Controller mapLayer = new widgets.Controller();

        /** The layer of the map over the stage; its actions tell that the map was acted on. */
        public widgets.Controller mapLayer() {
            return mapLayer;
        }
    }

    /** The stage was resized (the same events as resizeSignal). */
    public final EventSignal<Object> onSizeChange = resizeSignal;

    public float getStageWidth() {
        return getViewportWidth();
    }

    /** The display's metrics (its density among them). */
    public android.util.DisplayMetrics getMetrics() {
        return geometry.ContextHolder.INSTANCE.getContext().getResources().getDisplayMetrics();
    }

    /** Hands a key to the renderer's keyboard listeners; true when one of them consumed it. */
    public boolean dispatchKey(KeyEvent e, long time) {
        renderer.getKeyboard().dispatchKey(e);
        return e.getConsumed();
    }

    /** The landscape that the stage shows: that of the first landscape nest in its tree. */
    public app.landscape.download.Landscape getLandscape() {
        app.landscape.download.LandscapeNest nest = findNest(this);
        return nest == null ? null : nest.getLandscape();
    }

    private static app.landscape.download.LandscapeNest findNest(Container c) {
        for (DisplayObject child : c.getChildren()) {
            if (child instanceof app.landscape.download.LandscapeNest) return (app.landscape.download.LandscapeNest) child;
            if (child instanceof Container) {
                app.landscape.download.LandscapeNest found = findNest((Container) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The context of the landscape shown. */
    public yo.lib.mp.gl.landscape.context.AppContext getContext() {
        return getLandscape().getContext();
    }

    private final Settings settings = new Settings();

    public Settings getSettings() {
        return settings;
    }

    public static class Settings {
        private final ViewOptions viewOptions = new ViewOptions();

        public ViewOptions getViewOptions() {
            return viewOptions;
        }
    }

    /** How the stage lays its view out: wide screen or not. */
    public static class ViewOptions {
        private boolean wideScreen;

        public boolean isWideScreen() {
            return wideScreen;
        }

        public void setWideScreen(boolean value) {
            wideScreen = value;
        }
    }
}
