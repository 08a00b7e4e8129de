// Stand-in for the renderer (not the real engine): keeps the surface size, the frame loop, the
// actions queued for the next frame and the render state; it draws nothing.
package rs.lib.mp.pixi;

import java.util.ArrayList;

import geometry.Platform;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.core.event.EventSignal;
import rs.core.thread.ThreadController;
import time.Ticker;

/**
 * Owns the stage and the ticker. Once the surface exists ({@link #onSurfaceCreated}) the ticker
 * runs, and each tick is a frame: queued actions run, then {@link #frameSignal} is dispatched.
 */
public class Renderer {
    private final ThreadController threadController;
    private final Ticker ticker = new Ticker();
    private final Stage stage;
    private app.window.WindowController controller;
    private final MpTextureManager textureManager = new MpTextureManager(this);
    private final Keyboard keyboard = new Keyboard();
    private boolean animationDisabled;
    /** Dispatched when the surface size changes. */
    public final EventSignal<Object> surfaceEvents = new EventSignal<>();
    /** Dispatched when the surface, and the GL resources with it, are lost. */
    public final EventSignal<Object> surfaceDropped = new EventSignal<>();
    public final EventSignal<Object> frameSignal = new EventSignal<>();
    private final ArrayList<Function0<Unit>> actions = new ArrayList<>();
    private final ArrayList<Function0<Unit>> readyActions = new ArrayList<>();
    private int renderTargetDepth;
    private int width;
    private int height;
    private boolean ready;
    private boolean initialized;
    private boolean disposed;
    private float[] transformMatrix;
    private Rectangle clipRect;
    private float alpha = 1f;
    private int frameCount;
    private long fpsStartMs;
    private int fps;

    public Renderer() {
        threadController = Platform.INSTANCE.getThreadController();
        stage = new yo.lib.mp.gl.core.YoStage(this);
        ticker.onTick.add(this::onTick);
    }

    private void onTick(Long delta) {
        ArrayList<Function0<Unit>> pending = new ArrayList<>(actions);
        actions.clear();
        for (Function0<Unit> a : pending) a.invoke();
        frameCount++;
        long now = ticker.getTime();
        if (now - fpsStartMs >= 1000) {
            fps = frameCount;
            frameCount = 0;
            fpsStartMs = now;
        }
        frameSignal.dispatch(null);
    }

    public Stage getStage() { return stage; }
    public Ticker getTicker() { return ticker; }
    public ThreadController getThreadController() { return threadController; }
    /** The window controller whose scene this renderer draws, set when the window opens a landscape. */
    public app.window.WindowController getController() { return controller; }
    public void setController(app.window.WindowController value) { controller = value; }
    public ThreadController getGlThreadController() { return threadController; }
    public MpTextureManager getTextureManager() { return textureManager; }
    public Keyboard getKeyboard() { return keyboard; }
    /** Whether scenes should skip their animations, e.g. on a slow device. */
    public boolean isAnimationDisabled() { return animationDisabled; }
    public void setAnimationDisabled(boolean value) { animationDisabled = value; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public boolean isGlReady() { return ready; }
    public boolean isContextCreated() { return ready; }
    /** A surface has been created once. */
    public boolean isInitialized() { return initialized; }
    public boolean isDisposed() { return disposed; }
    /** Whether frames are being made. */
    public boolean isRunning() { return ticker.isRunning(); }
    public int getFps() { return fps; }
    public int getDrawCount() { return 0; }
    public int getTotalQuadCount() { return 0; }

    public float getTextureMemoryMb() {
        return textureManager.getMemoryBytes() / (1024f * 1024f);
    }

    /** The surface is there, size w x h: the frames start and the waiting actions run. */
    public void onSurfaceCreated(int w, int h) {
        ready = true;
        initialized = true;
        onSurfaceChanged(w, h);
        ArrayList<Function0<Unit>> pending = new ArrayList<>(readyActions);
        readyActions.clear();
        for (Function0<Unit> a : pending) a.invoke();
        ticker.setRunning(true);
    }

    public void onSurfaceChanged(int w, int h) {
        if (w == width && h == height) return;
        width = w;
        height = h;
        surfaceEvents.dispatch(null);
        stage.resizeSignal.dispatch(null);
    }

    public void onSurfaceDropped() {
        ready = false;
        ticker.setRunning(false);
        surfaceDropped.dispatch(null);
    }

    /** Runs action now where the surface is ready, else once it is. */
    public void onReady(Function0<Unit> action) {
        if (ready) action.invoke();
        else readyActions.add(action);
    }

    /** Runs action at the start of the next frame. */
    public void addAction(Function0<Unit> action) {
        actions.add(action);
    }

    public float[] getTransformMatrix() { return transformMatrix; }
    public void setTransformMatrix(float[] value) { transformMatrix = value; }
    public Rectangle getClipRect() { return clipRect; }
    public void setClipRect(Rectangle value) { clipRect = value; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float value) { alpha = value; }

    /** Drawing a single object: the stand-in has nothing to draw. */
    public void renderDisplayObject(DisplayObject dob) {
    }

    /** Makes the last render target set on a batch the current one, keeping its content. */
    public void pushRenderTargetNoClear() {
        renderTargetDepth++;
    }

    public void popRenderTarget() {
        if (renderTargetDepth == 0) throw new IllegalStateException("no render target to pop");
        renderTargetDepth--;
    }

    public void dispose() {
        disposed = true;
        ticker.setRunning(false);
        stage.dispose();
        textureManager.dispose();
    }

    /** Draws the pass prepared on this renderer at depth z of the scene: the stand-in has nothing to draw. */
    public void renderAtDepth(float z) {
    }

    /** Runs the runnable once, on the next frame. */
    public void addOnFrame(geometry.PlatformRunnable runnable) {
        frameSignal.addOnce(e -> runnable.run());
    }

    /** Asks for the next frame to be drawn again; the stand-in draws nothing, so nothing is kept. */
    public void invalidate() {
    }

    private RenderTarget screenTarget;

    /** What the renderer draws into: the screen. */
    public RenderTarget getRenderTarget() {
        if (screenTarget == null) screenTarget = new RenderTarget("screen", textureManager, width, height, 1, 0, 0);
        return screenTarget;
    }
}
