/*
 * Landscape actor that shows a Spine skeleton through its content object and loads that skeleton
 * once, either from a packed zip or through a download task. Callers go through whenLoaded or
 * loadAndRun, which feed loadThen. loadThen queues callbacks in pendingActions. On success it
 * copies the loaded skeleton into the shown SpineObject on the landscape thread, then drains the
 * queue. While the actor is added, landscape context changes refresh its color transform. Bone
 * positions pass from scaled to flipped to world coordinates.
 */
package actor2

import app.landscape.download.LandscapeView
import app.landscape.download.SpineAtlasTask as SpineDownloadForLandscapeTask
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import geometry.AlignMath.directionOf
import app.math.Vector2
import rs.core.event.DeltaEvent
import rs.core.event.EventSignal
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.LineShape as ColorTransform
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.InteractionEvent
import ca.TapListener
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor

open class SpineLandscapeActor(
    landscapeView: LandscapeView,
    private val body: DisplayObject,
) : LandscapeActor(landscapeView, body) {
    val contextChangeEvent = EventSignal<SpineLandscapeActor>()
    var assetId = ""
    var assetFolder = ""
    var assetFiles: Array<String> = emptyArray()
    var animationName: String? = null
    private var loadTask: CompositeTask? = null
    private val pendingActions = mutableListOf<() -> Unit>()
    var colorTransform: ColorTransform? = null
    /**
     * Only 1 sets isFlipX, and any other value clears it. An unchanged value returns early. The
     * default 2 never runs the setter, so isFlipX starts as the base class left it.
     */
    var flipMode = 2
        set(value) {
            if (field == value) return
            field = value
            isFlipX = (value == 1)
        }

    /**
     * Casts content on each access, so it throws if content is not a SpineObject.
     */
    val spine: SpineObject
        get() = content as SpineObject

    constructor(landscapeView: LandscapeView): this(landscapeView, SpineObject(landscapeView.renderer, landscapeView.landscape.getSpineManager()))

    /** Taps on the actor. */
    val onTap = EventSignal<InteractionEvent>()

    /**
     * The TapListener forwards each tap to onTap.
     */
    init {
        isInteractive = true
        isZOrderUpdateEnabled = true
        TapListener().add(this) { onTap.dispatch(it) }
    }

    /**
     * Runs the lambda at once and returns null when the skeleton is loaded. Otherwise it returns
     * the load task, and the lambda runs later only if the actor is not disposed by then.
     */
    fun whenLoaded(lambda: (SpineLandscapeActor) -> Unit): CompositeTask? {
        if (spine.isLoaded) {
            lambda(this)
            return null
        } else {
            return loadAndRun(lambda)
        }
    }

    fun whenReady(lambda: (SpineLandscapeActor) -> Unit): CompositeTask? = whenLoaded(lambda)

    fun skeleton() = spine.skeleton

    fun getBone(name: String) = spine.skeleton.findBone(name)

    fun getBonePosition(name: String): Vector2 = spine.getBonePosition(name)

    /** Where the bone of the slot stands in the world. */
    fun getSlotPosition(name: String): Vector2 = getBoneWorldPosition(name)

    fun loadAndRun(lambda: (SpineLandscapeActor) -> Unit): CompositeTask =
        loadThen({ invokeIfNotDisposed(this, lambda) })


    /**
     * Must run on the renderer thread. Only the first call creates and starts a task, and later
     * calls reuse the stored one.
     */
    private fun loadThen(action: () -> Unit): CompositeTask {
        landscape.renderer.threadController.checkThread()
        val loadTask = loadTask
        if (loadTask != null) {
            // Runs the action at once when the skeleton is already copied; otherwise it waits for the
            // posted copy. A failed or cancelled load never runs it, as for the first caller.
            if (spine.isLoaded) {
                action()
            } else if (!loadTask.isFinished || (!loadTask.isCancelled && loadTask.isSuccess)) {
                pendingActions.add(action)
            }
            return loadTask
        }
        val fileName = "${landscape.dirUrl}/$assetId.zip"
        val isInPackProject = fileName.startsWith("assets://")
        val task = if (isInPackProject) {
            SpineLoadTask(
                landscape.renderer,
                landscape.spineManager,
                fileName,
                assetFolder,
                assetFiles
            )
        } else {
            SpineDownloadForLandscapeTask(
                landscape,
                assetFolder,
                assetFiles,
                fileName,
                0
            )
        }
        // Does nothing on failure, on cancel or on a null object, so queued actions then never
        // run.
        task.onFinishCallbackFun = { event: TaskEvent ->
            if (!task.isCancelled && task.isSuccess) {
                val spineObject = if (isInPackProject) {
                    (task as SpineLoadTask).obj
                } else {
                    (task as SpineDownloadForLandscapeTask).obj
                }
                if (spineObject != null) {
                    landscape.threadController.post {
                        spine.copyFrom(spineObject)
                        spine.setScale(1.0001f)
                        spine.setPlaying(true)
                        this.isZOrderUpdateEnabled = true
                        updateHitRect()
                        // Snapshots the queue before clearing it, so an action that calls loadThen
                        // can touch pendingActions without breaking the loop. Such calls run at
                        // once because isLoaded is now true.
                        val actions = pendingActions.toList()
                        pendingActions.clear()
                        actions.forEach { it() }
                    }
                }
            }
        }
        // The first caller's action is queued before start, so it is present whenever the posted
        // copy drains the list.
        pendingActions.add(action)
        task.start()
        this.loadTask = task
        return task
    }

    private fun onLandscapeContextChange(event: DeltaEvent?) {
        // Refreshes only when the delta flags everything or the light.
        val delta = event?.delta as LandscapeContextDelta
        if (delta.all || delta.light) {
            refreshColorTransform()
        }
    }

    open fun refreshColorTransform() {
        // The actor's distance in meters is the input from which the context computes the
        // transform, and the result is then applied to content.
        val scale = distanceMeters
        val transform = content.requestColorTransform()
        landscapeView.context.computeColorTransform(transform, scale)
        content.applyColorTransform()
    }

    /**
     * With a name, poses the animation's start on track 0, measures it, then clears the track and
     * resets the setup pose so the pose does not remain.
     */
    private fun computeBounds(): Rectangle {
        val bounds: Rectangle
        if (animationName != null) {
            spine.state.setAnimation(0, checkNotNull(animationName), true)
            spine.update(0f)
            bounds = spine.getBounds(0)
            spine.state.clearTrack(0)
            spine.state.setEmptyAnimations(0f)
            spine.skeleton.setToSetupPose()
        } else {
            bounds = spine.getBounds(1)
        }
        return bounds
    }

    /**
     * For example, bounds of (-50, -200, 100, 200) at a content scale of 0.5 give a hit rect of
     * (-25, -100, 50, 100).
     */
    fun updateHitRect() {
        val bounds = computeBounds()
        val scale = content.getScale()
        setHitRect(
            Rectangle(
                bounds.x * scale,
                bounds.y * scale,
                bounds.width * scale,
                bounds.height * scale
            )
        )
    }

    /**
     * Only x is multiplied by the direction factor, and y stays as scaled.
     */
    fun getBoneFlippedPosition(name: String): Vector2 {
        val p = getBoneScaledPosition(name)
        p.values[0] = p.values[0] * directionOf(getDirection())
        return p
    }

    fun getBoneScaledPosition(name: String): Vector2 {
        return spine.getBonePosition(name).multiply(scale)
    }

    /**
     * World position is the flipped position plus worldPositionXY.
     */
    fun getBoneWorldPosition(name: String): Vector2 {
        val p = getBoneFlippedPosition(name)
        return p.add(worldPositionXY)
    }

    override fun doAdded() {
        super.doAdded()
        spine.setPlaying(isPlay)
        // Bound references to the same function and receiver compare equal, so doRemoved's remove
        // matches this add.
        landscapeView.context.onChange.add(::onLandscapeContextChange)
        refreshColorTransform()
    }

    override fun doDispose() {
        super.doDispose()
        // A cancelled task skips the copy, so queued actions stay unrun.
        loadTask?.cancel()
        loadTask = null
    }

    override fun doPlayChange(play: Boolean) {
        // Skips the spine cast when content is another kind of object.
        if (content !is SpineObject) return
        spine.setPlaying(isPlay)
    }

    override fun doRemoved() {
        super.doRemoved()
        landscapeView.context.onChange.remove(::onLandscapeContextChange)
    }

    companion object {
        private fun invokeIfNotDisposed(spineLandscapeActor: SpineLandscapeActor, lambda: (SpineLandscapeActor) -> Unit) {
            if (spineLandscapeActor.isDisposed()) return
            // Listeners hear contextChangeEvent before the caller's lambda runs.
            spineLandscapeActor.contextChangeEvent.dispatch(spineLandscapeActor)
            lambda(spineLandscapeActor)
        }
    }
}
