package app.landscape.download;

import java.util.ArrayList;

import rs.core.event.DeltaEvent;
import rs.core.event.EventListener;
import rs.core.task.CompositeTask;
import rs.core.task.Task2;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.KeyEvent;
import yo.lib.mp.gl.landscape.context.AppContext;
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta;

/**
 * A part of a landscape: it shows its display objects in its container and holds child parts.
 * Once its landscape is set ({@link #attachLandscape}) it adds its loading work to the landscape's
 * load task ({@link #createTasks()}). Attached ({@link #attach()}), it builds its scene the first
 * time ({@link #doInit()}, {@link #populateScene()}, {@link #setUpControllers()}) and follows the
 * landscape context ({@link #onContextChange}); detached, it lets go of what it follows.
 * Disposing a part disposes its children and its container.
 */
public class LandscapeComponent {
    private String name;
    private String path;
    private int layer;
    private Landscape landscape;
    private LandscapeComponent parent;
    protected ArrayList<LandscapeComponent> children = new ArrayList<>();
    protected Container displayRoot;
    protected boolean started;
    protected boolean stopping;
    private boolean attached;
    private boolean initialised;
    private boolean disposed;
    private boolean play;
    private boolean isStatic;
    private float depth = Float.NaN;
    private float distance = Float.NaN;

    private final EventListener<DeltaEvent> contextListener = e -> onContextChange((LandscapeContextDelta) e.getDelta());

    public LandscapeComponent() {
    }

    public LandscapeComponent(String name) {
        this.name = name;
    }

    public LandscapeComponent(Landscape landscape, String path) {
        this.path = path;
        this.name = path;
        attachLandscape(landscape);
    }

    public LandscapeComponent(String name, Landscape landscape, int layer, String path) {
        this.name = name;
        this.layer = layer;
        this.path = path;
        if (landscape != null) attachLandscape(landscape);
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    /** The path of the part's content in the landscape's files. */
    public String getPath() {
        return path;
    }

    public int getLayer() {
        return layer;
    }

    public float getDepth() {
        return depth;
    }

    public void setDepth(float value) {
        depth = value;
    }

    public boolean isStatic() {
        return isStatic;
    }

    public void setStatic(boolean value) {
        isStatic = value;
    }

    public LandscapeComponent getParent() {
        return parent;
    }

    public ArrayList<LandscapeComponent> getChildren() {
        return children;
    }

    /** Sets the landscape of this part and of its children. */
    public void attachLandscape(Landscape value) {
        landscape = value;
        for (LandscapeComponent c : new ArrayList<>(children)) c.attachLandscape(value);
    }

    public Landscape getLandscape() {
        return landscape;
    }

    public LandscapeView getLandscapeView() {
        return landscape == null ? null : landscape.getView();
    }

    public LandscapeView getView() {
        return getLandscapeView();
    }

    public AppContext getLandscapeContext() {
        return landscape == null ? null : landscape.getContext();
    }

    public AppContext getContext() {
        return getLandscapeContext();
    }

    /** Landscape units to view pixels: the scale of the landscape's view. */
    public float getScale() {
        LandscapeView v = getLandscapeView();
        return v == null ? 1f : v.getScale();
    }

    public float getVectorScale() {
        return getScale();
    }

    public float getScaleFactor() {
        return getScale();
    }

    /** The container that shows this part, made at the first request inside the parent's. */
    public Container getContainer() {
        if (displayRoot == null) {
            displayRoot = new Container();
            displayRoot.setName(name);
            if (parent != null) parent.getContainer().addChild(displayRoot);
            for (LandscapeComponent c : children) {
                if (c.displayRoot != null) displayRoot.addChild(c.displayRoot);
            }
        }
        return displayRoot;
    }

    public void add(DisplayObject child) {
        getContainer().addChild(child);
    }

    public void add(LandscapeComponent child) {
        addComponent(child);
    }

    public void addChild(LandscapeComponent child) {
        addComponent(child);
    }

    public void addPart(LandscapeComponent child) {
        addComponent(child);
    }

    /** Adds a child part; it takes this part's landscape, and is attached when this part is. */
    public void addComponent(LandscapeComponent child) {
        if (child.parent != null) child.parent.removeComponent(child);
        child.parent = this;
        children.add(child);
        if (displayRoot != null && child.displayRoot != null) displayRoot.addChild(child.displayRoot);
        if (landscape != null) child.attachLandscape(landscape);
        child.setPlay(play);
        if (attached) child.attach();
    }

    public void removeComponent(LandscapeComponent child) {
        if (!children.remove(child)) return;
        child.detach();
        child.parent = null;
        if (displayRoot != null && child.displayRoot != null && child.displayRoot.getParent() == displayRoot) {
            displayRoot.removeChild(child.displayRoot);
        }
    }

    /** The load tasks of this part and of its children, added to parent. */
    public void collectTasks(CompositeTask parent) {
        Task2 task = createTasks();
        if (task != null) parent.add(task);
        for (LandscapeComponent c : new ArrayList<>(children)) c.collectTasks(parent);
    }

    /** The task that loads what this part shows, or null. */
    protected Task2 createTasks() {
        return null;
    }

    public boolean isAttached() {
        return attached;
    }

    /** Builds the scene at the first attach, then follows the landscape context until detached. */
    public void attach() {
        if (attached || disposed) return;
        attached = true;
        if (!initialised) {
            initialised = true;
            doInit();
            populateScene();
            setUpControllers();
        }
        doAttach();
        AppContext context = getLandscapeContext();
        if (context != null && !eggsAdded && context.getEggHunt().isEnabled()) {
            eggsAdded = true;
            addEggs();
        }
        if (context != null) context.onChange.add(contextListener);
        for (LandscapeComponent c : new ArrayList<>(children)) c.attach();
        doAfterAttach();
        validate();
    }

    public void detach() {
        if (!attached) return;
        attached = false;
        for (LandscapeComponent c : new ArrayList<>(children)) c.detach();
        AppContext context = getLandscapeContext();
        if (context != null) context.onChange.remove(contextListener);
        doDetach();
    }

    protected void doInit() {
    }

    protected void populateScene() {
    }

    protected void setUpControllers() {
    }

    protected void doAttach() {
    }

    protected void doAfterAttach() {
    }

    protected void doDetach() {
    }

    protected void onContextChange(LandscapeContextDelta delta) {
        doUpdate(new core.UpdateDelta(true, delta.all));
    }

    /** Brings what the part shows up to date after a change of the landscape context. */
    protected void doUpdate(core.UpdateDelta delta) {
    }

    /** Brings the part up to date with its landscape. */
    public void validate() {
    }

    /** Removes what the part added for the current state, e.g. before the landscape is reset. */
    public void truncate() {
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        if (play == value) return;
        play = value;
        applyPauseState(!value);
        for (LandscapeComponent c : new ArrayList<>(children)) c.setPlay(value);
    }

    protected void applyPauseState(boolean paused) {
    }

    public void resume() {
        started = true;
        onStarted();
    }

    public void pause() {
        started = false;
        onStopped();
    }

    protected void onStarted() {
    }

    protected void onStopped() {
    }

    /** Takes the part out of its parent, detached. */
    public void stop() {
        if (parent != null) parent.removeComponent(this);
        else detach();
    }

    /** Passes a key to this part and its children until it is consumed. */
    public void handleKey(KeyEvent e) {
        handleTestEvent(e);
        for (LandscapeComponent c : new ArrayList<>(children)) {
            if (e.getConsumed()) return;
            c.handleKey(e);
        }
    }

    protected void handleTestEvent(KeyEvent e) {
    }

    /** Runs the test action of that id here or in a child; false where none ran it. */
    public boolean performTestAction(String id) {
        if (runTestAction(id)) return true;
        for (LandscapeComponent c : new ArrayList<>(children)) {
            if (c.performTestAction(id)) return true;
        }
        return false;
    }

    protected boolean runTestAction(String id) {
        return false;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        if (disposed) return;
        detach();
        for (LandscapeComponent c : new ArrayList<>(children)) c.dispose();
        children.clear();
        if (parent != null) {
            parent.children.remove(this);
            parent = null;
        }
        // doDispose undoes doInit, so a part that was never attached has nothing to undo.
        if (initialised) doDispose();
        disposed = true;
        if (displayRoot != null) displayRoot.dispose();
    }

    protected void doDispose() {
    }

    /** How far the part stands from the viewer, in landscape units; NaN where it was never set. */
    public float getDistance() {
        return distance;
    }

    public void setDistance(float value) {
        distance = value;
    }

    /** The sound manager of the landscape's context; null before a landscape is set. */
    public audio.SoundManager getSoundManager() {
        AppContext context = getLandscapeContext();
        return context == null ? null : context.getSoundManager();
    }

    /** What the part is seen through: the landscape's view, with its width and height. */
    public LandscapeView getViewport() {
        return getLandscapeView();
    }

    /** The landscape that the part stands on, with its renderer and info. */
    public Landscape getStage() {
        return getLandscape();
    }

    /** What the landscape shows: the model of its context. */
    public yo.lib.mp.gl.landscape.context.ContextModel getModel() {
        return getLandscapeContext().getModel();
    }

    public yo.lib.mp.gl.landscape.context.ContextModel getLandscapeModel() {
        return getModel();
    }

    private boolean eggsAdded;

    /** Places the part's eggs once, when it is attached while the egg hunt is on. */
    protected void addEggs() {
    }

    /** The part goes back to how it started. */
    protected void onReset() {
    }
}
