/*
 * Hosts exactly one landscape at a time as its display child, starting with a lazily made
 * placeholder and swapping in others through setLandscape. A swap moves the info-change listener,
 * stops and removes the old landscape, sizes the new one, starts it playing like the nest and
 * dispatches a change event. doLayout gives the landscape its size and quality, and on first start
 * sets its orientation transform, optionally zooming in slightly and animating back. The transform
 * the user arranges is written back, on the main thread, into either the landscape info or its
 * manifest, depending on transformMode. Keyboard and touch input are hooked up when the nest joins
 * the stage and unhooked when it leaves.
 */
package app.landscape.download

import app.math.Vector2
import yo.lib.mp.gl.landscape.context.AppContext
import app.landscape.download.LandscapeChangeEvent as LandscapeChange
import placeholder.PlaceholderLandscape
import geometry.Platform
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.EventQueue
import rs.core.event.EventSignal
import rs.lib.mp.pixi.KeyEvent as RsKeyEvent
import rs.lib.mp.pixi.Size
import view.ViewController
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeTransform

class LandscapeNest(context: AppContext) :
    ViewController() {
    val context = context
    private var attached = false

    @JvmField
    var changeDispatcher = EventSignal()
    val onLandscapeChange get() = changeDispatcher
    /**
     * Fired only when transformMode actually changes to a different value.
     */
    val invalidator = EventQueue()

    /**
     * Starts at -1, and setRenderQuality ignores a value equal to the stored one, so any first
     * real value is always applied.
     */
    private var renderQuality = -1

    var transformMode: String = TRANSFORM_MODE_DEFAULT
        set(value) {
            if (field == value) return
            field = value
            invalidator.dispatch()
        }

    private var autoTransform = true
    /**
     * This must be declared before myLandscape, because property initializers run in order and
     * myLandscape reads placeholderLandscape during construction, which forces the placeholder to
     * be created then.
     */
    private val placeholderLazy = lazy {
        createPlaceholderLandscape()
    }
    private var myLandscape: Landscape = placeholderLandscape
    val nestHelper = LandscapeTouchController(this)
    val threadController get() = context.threadController

    fun isAttached(): Boolean {
        return attached
    }

    val placeholderLandscape: PlaceholderLandscape
        get() {
            return placeholderLazy.value
        }

    val landscape: Landscape
        get() {
            return myLandscape
        }

    /**
     * Only deltas marked all or manifest refresh and redraw the nest. Any other info change is
     * ignored here.
     */
    private val landscapeChangeListener = EventListener<Event> { event ->
        var delta = (event as DeltaEvent).delta as LandscapeInfoDelta
        if (delta.all || delta.manifest) {
            doRefresh()
            doRequestRedraw()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        context.getRenderer().getKeyboard().addKeyListener(::onKey)
        addChild(myLandscape)
        doRefresh()
        // Touch is attached only if setTouchEnabled has not switched it off.
        if (touchEnabled) nestHelper.attach()
    }

    override fun doStageRemoved() {
        nestHelper.detach()
        context.getRenderer().getKeyboard().removeKeyListener(::onKey)
        if (myLandscape.isPlayed) {
            myLandscape.stop()
            removeChild(myLandscape)
        }
    }

    private fun createPlaceholderLandscape(): PlaceholderLandscape {
        var result = PlaceholderLandscape()
        result.setContext(context)
        return result
    }

    private fun onKey(e: RsKeyEvent) {
        var key = e.getAction()
        var code = e.getKeyCode()

        // Action 0 with key code 44 toggles play and consumes the event. Every other key event
        // goes on to the current landscape.
        if (key == 0) {
            if (code == 44) {
                setPlay(!isPlay())
                e.consumed = true
                return
            }
        }

        landscape.handleKey(e)
    }

    private fun applyTransform(
        info: LandscapeInfo,
        orientation: Int,
        transform: LandscapeTransform?
    ) {
        var orientationInfo = info.getOrientationInfo(orientation)
        if (transform == null) {
            orientationInfo.transform = null
        } else {
            // An existing orientation transform object is reused and overwritten with assign, and
            // one is created only if absent. A null transform clears it instead.
            var t = orientationInfo.transform

            if (t == null) {
                t = LandscapeTransform()
                orientationInfo.transform = t
            }
            t.assign(transform)
        }

        // After the change, the info is invalidated and applied, and then the whole info
        // collection is applied.
        info.invalidateAll()
        info.apply()
        LandscapeInfoCollection.apply()
    }

    private fun applyManifestPivotAndSize(
        info: LandscapeInfo,
        orientation: Int,
        pivotX: Float,
        pivotY: Float,
        width: Float,
        height: Float
    ) {
        val manifest = info.manifest
        // The manifest is changed inside modifySealed. The delta is then flagged as manifest
        // before apply, so listeners of the info see a manifest change.
        manifest.modifySealed {
            setOrientationPivotAndSize(
                manifest,
                orientation,
                pivotX,
                pivotY,
                width,
                height
            )
        }

        info.requestDelta().manifest = true

        info.apply()
    }

    private fun setOrientationPivotAndSize(
        manifest: LandscapeManifest,
        orientation: Int,
        pivotX: Float,
        pivotY: Float,
        width: Float,
        height: Float
    ) {
        var orientationInfo = manifest.getOrientationInfo(orientation)
        // A missing orientation entry is created with a zero pivot and a 100 by 100 size, and both
        // are overwritten just below.
        if (orientationInfo == null) {
            orientationInfo = LandscapeManifest.OrientationInfo()
            orientationInfo.pivot = Vector2(0f, 0f)
            orientationInfo.undisclosedSize = Size(100f, 100f)
            manifest.setOrientationInfo(orientation, orientationInfo)
        }

        orientationInfo.pivot.getData()[0] = pivotX
        orientationInfo.pivot.getData()[1] = pivotY
        orientationInfo.undisclosedSize.width = width
        orientationInfo.undisclosedSize.height = height
    }

    fun resetLandscape() {
        setLandscape(placeholderLandscape)
    }

    fun applyCurrentTransform() {
        var orientation = requireStage().getOrientation()
        var view = myLandscape.getView()
        // Nothing is written while the view has no content. A mode other than info or manifest
        // also writes nothing.
        if (view.content == null) return

        var transform = view.getTransform()
        if (transformMode == TRANSFORM_MODE_INFO) applyInfoTransform(orientation, transform)
        else if (transformMode == TRANSFORM_MODE_MANIFEST) applyManifestTransform(
            orientation,
            transform
        )
    }

    fun applyInfoTransform(
        orientation: Int,
        transform: LandscapeTransform?
    ) {
        var info = myLandscape.getInfo()

        if (!info.isMainInfoAvailable) return
        var mainInfo = info.mainInfo

        // The main info is captured now, but the write runs later on the main thread, so it
        // targets the info of the landscape that was current at call time.
        Platform.getMainThread().post { applyTransform(mainInfo, orientation, transform) }
    }

    fun applyManifestTransform(orientation: Int, transform: LandscapeTransform) {
        var view = myLandscape.getView()
        var info = checkNotNull(myLandscape.getInfoOrNull())

        if (!info.isMainInfoAvailable) return
        var mainInfo = info.mainInfo

        // For example, take content width 1000, content height 800, pan (100, 40), scale 2 and
        // content scale 0.5. pivotX is (500 - 50) / 0.5 = 900 and pivotY is (800 - 20) / 0.5 =
        // 1560.
        var scaleY = view.getContentScale()

        val pivotX = (view.getContentWidth() / 2 - transform.pan.getData()[0] / transform.scale) / scaleY
        val pivotY = (view.getContentHeight() - transform.pan.getData()[1] / transform.scale) / scaleY

        // f is the share of the scaled content that fits the nest width. With nest width 500, f =
        // 500 / (1000 × 2) = 0.25, giving width 1000 / 0.5 × 0.25 = 500 and height 800 / 0.5 ×
        // 0.25 = 400.
        val f = this.width / (view.getContentWidth() * transform.scale)
        val width = view.getContentWidth() / scaleY * f
        val height = view.getContentHeight() / scaleY * f

        Platform.getMainThread().post {
            applyManifestPivotAndSize(
                mainInfo,
                orientation,
                pivotX,
                pivotY,
                width,
                height
            )
        }
    }

    fun setLandscape(newLandscape: Landscape) {
        val currentLandscape = landscape
        // Setting the current landscape again is a no-op, so it is not stopped, removed or
        // re-dispatched.
        if (newLandscape == currentLandscape) {
            return
        }
        var previous = currentLandscape
        // The listener comes off the old info before the landscape is stopped, so its changes no
        // longer refresh the nest.
        var previousDelta = previous.getInfo().onChange
        previousDelta.remove(landscapeChangeListener)
        if (previous.isPlayed) {
            previous.stop()
        }
        removeChild(previous)

        // The placeholder is only removed here, so it can be shown again by resetLandscape. It is
        // disposed only in doDispose.
        if (previous != placeholderLandscape) previous.dispose()

        // Size is applied only once both nest dimensions are known, and is otherwise left to
        // doLayout.
        if (!this.width.isNaN() && !this.height.isNaN()) {
            newLandscape.setViewSize(
                this.width.toInt(),
                this.height.toInt()
            )
            newLandscape.applySize()
        }

        val change = LandscapeChange()
        change.previous = previous
        change.current = newLandscape
        // myLandscape is switched before addChild and the play call, so code reached from them
        // already sees the new landscape.
        myLandscape = newLandscape
        addChild(newLandscape)
        newLandscape.setPlay(isPlaying())

        newLandscape.getInfo().onChange.add(landscapeChangeListener)

        // Without a ready layout, the refresh waits for the next layout pass.
        if (isLayoutReady()) {
            doRefresh()
            doRequestRedraw()
        }

        // Listeners are notified last, after the new landscape is installed, playing and listened
        // to.
        changeDispatcher.dispatch(change)
    }

    fun setAutoTransform(value: Boolean) {
        if (autoTransform == value) return
        autoTransform = value
        // Turning auto transform off clears the view's transform, so the landscape is no longer
        // placed by the nest.
        if (!autoTransform) {
            var view = myLandscape.getView()
            view.setTransform(null)
        }
        doRefresh()
    }

    fun setRenderQuality(value: Int) {
        if (renderQuality == value) return
        renderQuality = value
        myLandscape.setQuality(value)
        doRefresh()
    }

    override fun doBeforeChildrenDispose() {
        var context = context
        // The engine ticker and the landscape are stopped before the children are disposed.
        context.engine.ticker.setRunning(false)
        if (myLandscape.isPlayed) myLandscape.stop()
        super.doBeforeChildrenDispose()
    }

    override fun doDispose() {
        context.release()
        // The placeholder may be detached at this point, so it is disposed here unless already
        // disposed.
        if (!placeholderLandscape.isDisposed) placeholderLandscape.dispose()
        super.doDispose()
    }

    override fun doPlayChange(play: Boolean) {
        context.setPlay(play)
        myLandscape.setPlay(play)
    }

    override fun doVisibilityChange(visible: Boolean) {
        if (visible) doRefresh()
    }

    override fun doLayout() {
        // Portrait is 1 and anything else, including a square, is 2. For example, 600 by 800 gives
        // 1.
        var orientation = if (this.width < this.height) 1 else 2

        var landscape = myLandscape
        var view = landscape.getView()
        var info = landscape.getInfo()
        var orientationInfo = info.getOrientationInfo(orientation)

        // orientationInfo is read above even when layout is not ready yet. From here on, nothing
        // runs until layout is ready and both sizes are known.
        if (!isLayoutReady()) return

        if (this.width.isNaN() || this.height.isNaN()) return

        landscape.setViewSize(this.width.toInt(), this.height.toInt())

        var renderQuality = renderQuality
        landscape.setQuality(renderQuality)

        var transform = orientationInfo.transform

        // Transform setup and start run only when the landscape is not yet played. A playing
        // landscape only gets size, quality and validate.
        var isLandscapeLocked = landscape.isPlayed
        if (!isLandscapeLocked) {
            landscape.start()
            if (autoTransform) {
                // The zoom animation runs only when animation is enabled and the view reports a
                // changed transform. Otherwise the stored transform, which may be null, is set
                // directly.
                if (!context.engine.isAnimationDisabled() && view.isTransformChanged()) {
                    if (transform == null) {
                        transform = view.getDefaultTransform()
                    }

                    // scale up, then animate back to the target transform
                    val EXPECTED_SCALE_FIX = 1.05f
                    // A copy is made so that the target transform is not altered. A target scale
                    // of 1 starts at 1.05 and animates back to 1.
                    var transformUp = LandscapeTransform(transform)
                    transformUp.scale = transformUp.scale * EXPECTED_SCALE_FIX
                    view.setTransform(transformUp)
                    view.animateTransform(transform, 1 / 1600f, null)
                } else {
                    view.setTransform(transform)
                }
            }

            landscape.completeStart()
        }
        landscape.validate()
    }

    /** The touch controller of the nest, which pans, zooms and scrolls the moment. */
    fun getController(): LandscapeTouchController = nestHelper

    fun getLandscapeContext(): AppContext = context

    companion object LandscapeNestCompanion {
        /**
         * The default equals the info mode, so a new nest writes user transforms into the
         * landscape info.
         */
        private const val TRANSFORM_MODE_DEFAULT = "info"
        private const val TRANSFORM_MODE_INFO = "info"
        private const val TRANSFORM_MODE_MANIFEST = "manifest"
    }

    /** The landscape context of the nest's landscapes. */
    @JvmName("requireContext")
    fun getContext(): AppContext = context

    private var overlay: rs.lib.mp.pixi.Container? = null

    /** The layer over the landscape that hints are shown on, made when first asked for. */
    fun getOverlay(): rs.lib.mp.pixi.Container =
        overlay ?: rs.lib.mp.pixi.Container().also { overlay = it; addChild(it) }

    /** The touch controller that pans and zooms the landscape, as the wizard's pan page drives it. */
    val panController: LandscapeTouchController
        get() = nestHelper

    /** Normal mode: the nest places the landscape itself; off while the user arranges it. */
    fun setNormalMode(value: Boolean) = setAutoTransform(value)

    /** Where the user's transform is written: "info" or "manifest". */
    fun setViewSource(value: String) {
        // Goes through the transformMode setter, so the invalidator fires only when the value
        // changes.
        transformMode = value
    }

    /** Whether the user's touches pan, zoom and scroll the landscape; off while a page takes them. */
    fun setTouchEnabled(value: Boolean) {
        // Skipping equal values avoids attaching or detaching the touch controller twice.
        if (touchEnabled == value) return
        touchEnabled = value
        if (value) nestHelper.attach() else nestHelper.detach()
    }

    private var touchEnabled = true
}
