package app.landscape.download;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.core.event.EventListener;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.KeyEvent;
import rs.lib.mp.pixi.Renderer;
import yo.lib.mp.gl.landscape.actor.LandscapeActor;
import yo.lib.mp.gl.landscape.context.AppContext;
import yo.lib.mp.model.landscape.LandscapeTransform;

/**
 * What a landscape shows, fitted to the view size. It holds the landscape's parts (a
 * {@link LandscapeRoot}), which it attaches when started and detaches when stopped, and the
 * content: the picture that the user pans and zooms. The transform (pan and scale) places the
 * content so that its point (contentWidth / 2 - pan.x / scale, contentHeight - pan.y / scale)
 * sits at the bottom centre of the view; the default transform fills the view with the content.
 */
public class LandscapeView extends Container {
    /** The share of a transform animation made each ms: it takes 300 ms. */
    private static final float DEFAULT_SPEED = 1f / 300f;
    private final Landscape landscape;
    private final LandscapeRoot parts;
    private DisplayObject content;
    private float contentWidth = Float.NaN;
    private float contentHeight = Float.NaN;
    private float contentScale = 1f;
    private float viewWidth;
    private float viewHeight;
    private LandscapeTransform transform;
    private boolean transformChanged = true;
    private boolean started;
    private Animation animation;

    public LandscapeView(Landscape landscape) {
        this.landscape = landscape;
        setName("landscapeView");
        parts = new LandscapeRoot(landscape);
        addChild(parts.getContainer());
        // Until other content is set, the parts are the content, as large as the manifest's view.
        yo.lib.mp.model.landscape.LandscapeInfo info = landscape.getInfo();
        yo.lib.mp.model.landscape.LandscapeViewManifest view = info == null || !info.getHasManifest() || info.getManifest().getViews().isEmpty() ? null : info.getManifest().getDefaultView();
        if (view != null) {
            content = parts.getContainer();
            contentWidth = view.getWidth();
            contentHeight = view.getHeight();
        }
    }

    public Landscape getLandscape() {
        return landscape;
    }

    public AppContext getContext() {
        return landscape.getContext();
    }

    public AppContext getLandscapeContext() {
        return landscape.getContext();
    }

    public AppContext landscapeContext() {
        return landscape.getContext();
    }

    public Renderer getRenderer() {
        return landscape.getRenderer();
    }

    /** The landscape's parts. */
    public LandscapeComponent getParts() {
        return parts;
    }

    public LandscapeComponent getLayers() {
        return parts;
    }

    @Override
    public float getWidth() {
        return viewWidth;
    }

    @Override
    public float getHeight() {
        return viewHeight;
    }

    public void setSize(float width, float height) {
        if (viewWidth == width && viewHeight == height) return;
        viewWidth = width;
        viewHeight = height;
        transformChanged = true;
        applyTransform();
    }

    /** Attaches the parts; they follow the landscape context until {@link #stop()}. */
    public void start() {
        if (started) return;
        started = true;
        parts.attach();
        parts.resume();
    }

    public void stop() {
        if (!started) return;
        started = false;
        stopAnimation();
        parts.pause();
        parts.detach();
    }

    /** Plays or pauses the parts and the actors the view shows. */
    public void setPlay(boolean play) {
        parts.setPlay(play);
        setActorsPlay(this, play);
    }

    private static void setActorsPlay(Container c, boolean play) {
        for (DisplayObject child : c.getChildren()) {
            if (child instanceof LandscapeActor) ((LandscapeActor) child).setPlay(play);
            if (child instanceof Container) setActorsPlay((Container) child, play);
        }
    }

    /** Brings every part up to date. */
    public void validate() {
        validate(parts);
    }

    private static void validate(LandscapeComponent c) {
        c.validate();
        for (LandscapeComponent child : c.getChildren()) validate(child);
    }

    public void handleKey(KeyEvent e) {
        parts.handleKey(e);
    }

    public DisplayObject getContent() {
        return content;
    }

    /** Shows content, of the given size in content pixels, in place of the one before. */
    public void setContent(DisplayObject value, float width, float height) {
        if (content != null && content != value && content.getParent() == this) removeChild(content);
        content = value;
        contentWidth = width;
        contentHeight = height;
        transformChanged = true;
        if (value != null) {
            addChildAt(value, 0);
            applyTransform();
        }
    }

    public float getContentWidth() {
        return contentWidth;
    }

    public float getContentHeight() {
        return contentHeight;
    }

    /** Content pixels per manifest unit. */
    public float getContentScale() {
        return contentScale;
    }

    public void setContentScale(float value) {
        contentScale = value;
    }

    public LandscapeTransform getTransform() {
        if (transform != null) return new LandscapeTransform(transform);
        return getDefaultTransform();
    }

    /** Frames the content with t, or with the default transform where t is null. */
    public void setTransform(LandscapeTransform t) {
        stopAnimation();
        transform = t == null ? null : new LandscapeTransform(t);
        transformChanged = false;
        applyTransform();
    }

    /** What the landscape is drawn in: the content where it is a container, else the parts' container. */
    public Container getContainer() {
        return content instanceof Container ? (Container) content : parts.getContainer();
    }

    public LandscapeTransform getCurrentTransform() {
        return getTransform();
    }

    /** Moves the content by dx, dy view pixels. */
    public void panBy(float dx, float dy) {
        LandscapeTransform t = getTransform();
        float[] pan = t.getPan().getData();
        pan[0] += dx;
        pan[1] += dy;
        setTransform(t);
    }

    /**
     * Zooms the content by the pinch's factor, keeping the content point under view x where it is.
     * scale is the view's scale times that factor (as the touch controller passes it); the stage's
     * scale that it passes as well is not the content's, so the transform's own scale is the old one.
     */
    public void zoomAt(float scale, float x, float stageScale) {
        LandscapeTransform t = getTransform();
        float oldScale = t.getScale();
        scale = oldScale * scale / getScale();
        float[] pan = t.getPan().getData();
        float pivotX = contentWidth / 2f - pan[0] / oldScale;
        float newPivotX = pivotX + (x - viewWidth / 2f) * (1f / oldScale - 1f / scale);
        pan[0] = (contentWidth / 2f - newPivotX) * scale;
        pan[1] = pan[1] / oldScale * scale;
        t.setScale(scale);
        setTransform(t);
    }

    public void animateTo(LandscapeTransform target, Function0<Unit> callback) {
        animateTransform(target, DEFAULT_SPEED, callback);
    }

    /** Whether the size or the content changed since the transform was last set. */
    public boolean isTransformChanged() {
        return transformChanged;
    }

    /** No pan, and the smallest scale at which the content covers the whole view, or its width fills the view's where fitting to width. */
    public LandscapeTransform getDefaultTransform() {
        LandscapeTransform t = new LandscapeTransform();
        t.getPan().getData()[0] = 0f;
        t.getPan().getData()[1] = 0f;
        float s = 1f;
        if (contentWidth > 0 && contentHeight > 0 && viewWidth > 0 && viewHeight > 0) {
            s = toFitViewportWidth ? viewWidth / contentWidth : Math.max(viewWidth / contentWidth, viewHeight / contentHeight);
        }
        t.setScale(s);
        return t;
    }

    private void applyTransform() {
        DisplayObject c = content;
        if (c == null || Float.isNaN(contentWidth) || Float.isNaN(contentHeight)) return;
        LandscapeTransform t = transform != null ? transform : getDefaultTransform();
        float s = t.getScale();
        float[] pan = t.getPan().getData();
        c.setPivotX(contentWidth / 2f - pan[0] / s);
        c.setPivotY(contentHeight - pan[1] / s);
        c.setScale(s);
        c.setX(viewWidth / 2f);
        c.setY(viewHeight);
    }

    /**
     * Moves the transform to target, linearly, at speed (the share of the way made each ms); the
     * callback runs when it is there. The renderer's ticker makes the steps.
     */
    public void animateTransform(LandscapeTransform target, float speed, Function0<Unit> callback) {
        stopAnimation();
        LandscapeTransform from = getTransform();
        Animation a = new Animation(from, new LandscapeTransform(target), speed, callback);
        animation = a;
        getRenderer().getTicker().onTick.add(a);
    }

    public void animateTransform(LandscapeTransform target, float speed) {
        animateTransform(target, speed, null);
    }

    private void stopAnimation() {
        Animation a = animation;
        if (a == null) return;
        animation = null;
        getRenderer().getTicker().onTick.remove(a);
    }

    private final class Animation implements EventListener<Long> {
        private final LandscapeTransform from;
        private final LandscapeTransform to;
        private final float speed;
        private final Function0<Unit> callback;
        private float fraction;

        Animation(LandscapeTransform from, LandscapeTransform to, float speed, Function0<Unit> callback) {
            this.from = from;
            this.to = to;
            this.speed = speed;
            this.callback = callback;
        }

        @Override
        public void onEvent(Long deltaMs) {
            fraction = Math.min(1f, fraction + deltaMs * speed);
            LandscapeTransform t = new LandscapeTransform(to);
            float[] a = from.getPan().getData();
            float[] b = to.getPan().getData();
            t.getPan().getData()[0] = a[0] + (b[0] - a[0]) * fraction;
            t.getPan().getData()[1] = a[1] + (b[1] - a[1]) * fraction;
            t.setScale(from.getScale() + (to.getScale() - from.getScale()) * fraction);
            transform = t;
            applyTransform();
            if (fraction < 1f) return;
            stopAnimation();
            transform = to;
            transformChanged = false;
            if (callback != null) callback.invoke();
        }
    }

    @Override
    protected void doDispose() {
        stopAnimation();
        parts.dispose();
        super.doDispose();
    }

    private viewport.ViewportConfig config = new viewport.ViewportConfig();
    private float timeRangeBefore;
    private float timeRangeAfter;
    private float speed = 1f;
    private float duration;

    /** The hours of time the view can be scrolled back and forward. */
    public void setTimeRange(float before, float after) {
        timeRangeBefore = before;
        timeRangeAfter = after;
    }

    /** How fast the view's scene time runs, 1: real time. */
    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float value) {
        speed = value;
    }

    /** The length of the view's day loop, seconds. */
    public float getDuration() {
        return duration;
    }

    public void setDuration(float value) {
        duration = value;
    }

    /** The viewport of the scene: where its origin appears, and how far it stands from the picture plane. */
    public viewport.ViewportConfig getViewportConfig() {
        return config;
    }

    public void setConfig(viewport.ViewportConfig value) {
        config = value;
    }

    /** The view x of a scene point x across at z into the scene. */
    public float projectX(float x, float z) {
        return config.getX() + x * config.getDepth() / z;
    }

    /** The view y of a scene point y up at z into the scene. */
    public float projectY(float y, float z) {
        return config.getY() - y * config.getDepth() / z;
    }

    /** What the sky over the view shows: the context's weather, whose change events tell wind changes. */
    public yo.lib.mp.gl.landscape.context.ContextWeather getSky() {
        return getContext().getWeather();
    }

    /** The scene x across at z into the scene that shows at view x. */
    public float unprojectX(float viewX, float z) {
        return (viewX - config.getX()) * z / config.getDepth();
    }

    public rs.core.thread.ThreadController getThreadController() {
        return getLandscape().getThreadController();
    }

    private scene.Camera camera;

    /** The camera of the view, made at the first request. */
    public scene.Camera getCamera() {
        if (camera == null) {
            camera = new scene.Camera();
            camera.setLandscape(landscape);
        }
        return camera;
    }

    public void setCamera(scene.Camera value) {
        camera = value;
    }

    /** The view's rectangle, in its own units. */
    public rs.lib.mp.pixi.Rectangle getBounds() {
        return new rs.lib.mp.pixi.Rectangle(0f, 0f, getWidth(), getHeight());
    }

    private float aspectRatio = Float.NaN;
    private float paddingX;
    private float paddingY;
    private float scaleFactor = 1f;
    private float cameraDistance = Float.NaN;

    /** The width of the landscape's picture over its height. */
    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(float value) {
        aspectRatio = value;
    }

    /** The room kept free around the picture, across and down. */
    public void setPadding(float x, float y) {
        paddingX = x;
        paddingY = y;
    }

    public float getPaddingX() {
        return paddingX;
    }

    public float getPaddingY() {
        return paddingY;
    }

    /** The scale of the landscape's art. */
    public float getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(float value) {
        scaleFactor = value;
    }

    /** How far the camera stands from the picture. */
    public float getCameraDistance() {
        return cameraDistance;
    }

    public void setCameraDistance(float value) {
        cameraDistance = value;
    }

    public Renderer renderer() {
        return getRenderer();
    }

    /** Content pixels per landscape unit. */
    public float getPixelRatio() {
        return getContentScale();
    }

    // What the wizard's horizon page uses of the view: the photo's size and how it is fitted.

    private boolean toFitViewportWidth;

    public boolean isToFitViewportWidth() {
        return toFitViewportWidth;
    }

    /** The default transform fits the content's width to the view's rather than covering it. */
    public void setToFitViewportWidth(boolean value) {
        toFitViewportWidth = value;
        applyTransform();
    }

    /** The photo's width: the content's, or the land container's where the landscape draws its photo itself. */
    public int getPhotoWidth() {
        return (int) (Float.isNaN(contentWidth) ? landscape.getLandContainer().getWidth() : contentWidth);
    }

    public int getPhotoHeight() {
        return (int) (Float.isNaN(contentHeight) ? landscape.getLandContainer().getHeight() : contentHeight);
    }

    /** Content pixels per photo pixel. */
    public float getPhotoScale() {
        return contentScale;
    }

    /** The info of the view shown: the landscape's default view. */
    public yo.lib.mp.model.landscape.LandscapeViewInfo getInfo() {
        return landscape.getInfo().getDefaultView();
    }

    public void applyTransform(LandscapeTransform t) {
        setTransform(t);
    }

    /** The UI scale of the stage the view is on, 1 off stage. */
    public float getDpScale() {
        rs.lib.mp.pixi.Stage stage = getStage();
        return stage == null ? 1f : stage.getUiManager().getDpScale();
    }
}
