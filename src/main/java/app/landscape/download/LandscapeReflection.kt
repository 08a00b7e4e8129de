/*
 * Renders mirrored copies of registered display objects into an offscreen render target. Once
 * added to a stage it queues creation of the target and a ReflectionBatch on the renderer, and
 * rebuilds them after resizes or a dropped surface. render() clears the target to the config color
 * and draws each entry flipped about its reflection line, clipped and at its alpha. isReady()
 * turns true after the first creation.
 */
package app.landscape.download

import android.opengl.GLES20
import yo.lib.mp.gl.landscape.context.AppContext
import ba.ReflectionBatch
import bounds.Bounds
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Matrix
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RenderTarget
import rs.lib.mp.pixi.Renderable
import rs.lib.mp.pixi.Renderer
import app.math.Vector2
import geometry.DebugFlags

class LandscapeReflection(
    private val context: AppContext,
) : Container(), Renderable {
    private var reflectionTexture: RenderTarget? = null
    private var ready = false
    private var rendering = false
    private var disposeOnRemove = false
    private var reflections = ArrayList<ReflectionEntry>()
    private var batch: ReflectionBatch? = null
    init {
        name = "landscapeReflection"
    }
    private fun onRendererResize() {
        val stage = checkNotNull(stage)
        stage.renderer.addAction { this.updateIfAlive() }
    }
    private fun onSurfaceDropped() {
        val stage = checkNotNull(stage)
        stage.renderer.addAction { this.resetBatch() }
    }
    /**
     * Runs as a renderer action; an existing target is kept, and ready is set only when not
     * disposed.
     */
    private fun createReflection(textureManager: MpTextureManager, w: Int, h: Int) {
        if (!isDisposed) {
            if (reflectionTexture == null) {
                reflectionTexture = RenderTarget("landscape reflection", textureManager, w, h, 4, 28, 0)
            }
            rebuildBatch()
            ready = true
        }
    }
    private fun updateIfAlive() {
        if (!isDisposed) {
            rebuildBatch()
        }
    }
    /**
     * After the surface is dropped, the old batch is disposed and a new one is built at the
     * current size.
     */
    private fun resetBatch() {
        if (isDisposed) {
            return
        }
        batch?.dispose()
        batch = null
        rebuildBatch()
    }

    /**
     * Does nothing without a stage; otherwise sizes the target and batch to the renderer. It needs
     * reflectionTexture, so it must follow createReflection.
     */
    private fun rebuildBatch() {
        val stage = stage ?: return
        val renderer = stage.renderer
        val w = renderer.width
        val h = renderer.height
        checkNotNull(reflectionTexture).resize(w, h)
        if (batch == null) {
            val newBatch = ReflectionBatch(renderer, w, h)
            // The new batch is ended at once, leaving it in the same state render() leaves it in.
            newBatch.end()
            batch = newBatch
        } else {
            batch?.resize(w, h)
        }
    }

    /**
     * Needs both batch and target, so it must not run before createReflection's action has run.
     */
    override fun render(renderer: Renderer) {
        val batch = checkNotNull(batch)
        val texture = checkNotNull(reflectionTexture)
        batch.begin()
        batch.setRenderTarget(0, texture, true)
        if (DebugFlags.enabled) {
            batch.debug("LandscapeReflection.render()")
        }
        // color is 0xRRGGBB: 0x336699 clears to red 0.2, green 0.4, blue 0.6, alpha 1.
        val color = context.config.color
        GLES20.glClearColor(
            (color shr 16 and 0xff) / 255f,
            (color shr 8 and 0xff) / 255f,
            (color and 0xff) / 255f,
            1f
        )

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        rendering = true
        renderer.pushRenderTargetNoClear()
        for (i in reflections) {
            val dob = i.dob
            // The reflection line is the object's pivotY plus the entry's offsetY, taken into
            // global space.
            val p = Vector2(0f, dob.pivotY + i.offsetY)
            dob.localToGlobal(p, p)
            val y = p.toArray()[1]
            val m = Matrix.create()
            Matrix.identity(m)
            // mirror vertically around the reflection line
            m[2] = 0f
            m[4] = -1f
            m[5] = 2 * y
            val clip = dob.worldClipRect
            // vertically flipped rect bounds
            val bottom0 = -(clip.y - y) + y
            val top1 = -(clip.y + clip.height - y) + y
            val r = Rectangle()
            r.set(clip)
            r.y = top1
            r.height = bottom0 - top1
            renderer.transformMatrix = m
            renderer.clipRect = r
            renderer.alpha = i.alpha
            renderer.renderDisplayObject(dob)
            // Transform, clip and alpha are reset after each entry so the next one starts
            // unmirrored and opaque.
            renderer.transformMatrix = null
            renderer.clipRect = null
            renderer.alpha = 1f
        }
        renderer.popRenderTarget()
        rendering = false
        batch.end()
    }

    override fun doDispose() {
        reflectionTexture?.dispose()
        batch?.dispose()
    }

    override fun doStageAdded() {
        val renderer = checkNotNull(stage).renderer
        val textureManager = renderer.textureManager
        val w = renderer.width
        val h = renderer.height
        renderer.addAction { createReflection(textureManager, w, h) }
        renderer.surfaceEvents.addListener(::onRendererResize)
        renderer.surfaceDropped.addListener(::onSurfaceDropped)
    }

    override fun doStageRemoved() {
        val renderer = checkNotNull(stage).renderer
        renderer.surfaceEvents.removeListener(::onRendererResize)
        renderer.surfaceDropped.removeListener(::onSurfaceDropped)
        if (disposeOnRemove && !isDisposed) {
            dispose()
        }
    }

    fun getReflectionTexture(): RenderTarget? {
        return reflectionTexture
    }


    fun isReady(): Boolean {
        return ready
    }

    /** The part of the view that the reflection covers. */
    var bounds: Bounds.Rect? = null
        private set

    fun setBounds(value: Bounds.Rect) {
        bounds = value
    }

    fun addReflection(reflection: ReflectionEntry) {
        reflections.add(reflection)
    }

    fun removeReflection(reflection: ReflectionEntry) {
        reflections.remove(reflection)
    }

    /**
     * offsetY moves an entry's reflection line away from the object's pivot and subclasses may
     * override it; alpha is applied when the entry is drawn.
     */
    open class ReflectionEntry(
        val dob: DisplayObject,
    ) {
        open val offsetY: Float = 0f
        var alpha: Float = 1f
    }
}
