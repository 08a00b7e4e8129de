/*
 * Binds a landscape nest to the app. start() sizes the context to the stage, hands the landscape
 * to the nest and subscribes to nest, parallax and option changes; stop() removes these and
 * detaches the current landscape. Each landscape it attaches gets the event listener, the subclass
 * attach hook and, on the main thread, a raised open count. Pauses are counted, so play returns
 * only when each pause has a matching resume.
 */
package app.landscape.download

import yo.lib.mp.gl.landscape.context.AppContext
import app.reporting.Crashlytics as ErrorReporter
import na.ParallaxSource
import rs.core.event.EventListener
import rs.core.event.EventQueue
import rs.core.log
import rs.core.severe
import geometry.ThreadTask
import geometry.Platform as Threads
import yo.core.options.UiSchemeController as Options
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.landscape.LandscapeInfoCollection

abstract class LandscapeController(
    val nest: LandscapeNest,
    val context: AppContext
) {
    private var landscape: Landscape? = null
    private var started = false
    /**
     * Counts pending pauses, even before start(), so start() can begin paused: pause, pause,
     * resume leaves 1 and the nest does not play.
     */
    private var pauseCount = 0
    @JvmField
    protected var stopping = false
    var callbacks = LandscapeCallbacks()
        private set
    private val landscapeAlarm = EventQueue()
    private var landscapeChangedCallback: ((String, Boolean) -> Unit)? = null
    private val landscapeListener: (LandscapeEvent) -> Unit = ::onLandscapeNestEvent
    private val optionsListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // ignore option changes once the controller is stopped
            if (stopping) {
                return
            }
            onOptionsChanged()
        }
    }
    /**
     * Moves updateParallax onto the engine's thread controller whenever the parallax source
     * changes.
     */
    private val threadTask = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val threadController = nest.context.engine.threadController
            threadController.addTask { updateParallax() }
        }
    }
    /**
     * On a nest landscape change, moves the event listener from the old landscape to the new one,
     * lets the subclass detach the old one and reports the new one as opened.
     */
    private val nestListener: (LandscapeChangeEvent) -> Unit = { _ ->
        landscape?.onEvent?.remove(landscapeListener)
        val oldLandscape = landscape
        if (oldLandscape != null) {
            onLandscapeDetachedImpl(oldLandscape)
        }
        val current = nest.landscape
        this.landscape = current
        current?.onEvent?.add(landscapeListener)
        notifyLandscapeOpened()
    }

    /**
     * The landscape's openAlarmClock callback only fires landscapeAlarm, which callers get from
     * onLandscapeAlarm().
     */
    init {
        callbacks.openAlarmClock = { landscapeAlarm.fire() }
    }

    /** The landscape asked to open the alarm clock. */
    fun onLandscapeAlarm(): EventQueue = landscapeAlarm

    /** Called with the landscape id, and whether the user opened it, when another is opened. */
    fun setOnLandscapeChanged(callback: (String, Boolean) -> Unit) {
        landscapeChangedCallback = callback
    }

    fun onLandscapeChanged() {
        // Only a premium landscape that the licence does not hold meets its trial (the window's start checks).
        val info = nest.landscape.info
        val licence = YoModel.licenseManager
        if (!licence.isFree || !info.isPremium || (info.isNative && licence.allNativeLandscapesAllowed()) || yo.lib.mp.model.options.DebugOptions.isLandscapesLockingDisabled()) return
        landscapeChangedCallback?.invoke(info.id, context.openFlag)
    }

    /**
     * Decrements even before start so the count stays balanced; after start it must run on the
     * nest's thread and plays again only once the count is 0 or below.
     */
    fun resume() {
        pauseCount--
        if (!started) {
            return
        }
        nest.threadController.checkThread()
        if (pauseCount <= 0) {
            nest.isPlay = (true)
        }
    }

    fun pause() {
        pauseCount += 1

        if (!started) {
            return
        }
        if (pauseCount > 0) {
            nest.isPlay = (false)
        }
    }

    /**
     * Needs context.stage, or checkNotNull throws; play starts only if no pause is pending.
     */
    open fun start(landscape: Landscape) {
        started = (true)
        val stage = checkNotNull(this.context.stage)
        this.context.viewWidth = stage.viewportWidth
        this.context.viewHeight = stage.viewportHeight
        nest.setLandscape(landscape)
        nest.changeDispatcher.add(nestListener)
        nest.isPlay = pauseCount <= 0
        // The parallax and option subscriptions are made later on the main thread; parallax is
        // subscribed only when a source exists, after one update.
        Threads.getMain().addTask {
            val source = getParallaxSource()
            if (source != null) {
                updateParallax()
                source.onChange.add(threadTask)
            }
        }
        Threads.getMain().addTask {
            onOptionsChanged()
            YoModel.options.onChange.add(optionsListener)
        }
        // Attaches the nest's current landscape directly; nestListener handles the changes after
        // this.
        val current = nest.landscape
        this.landscape = current
        current?.onEvent?.add(landscapeListener)
        notifyLandscapeOpened()
    }

    open fun stop() {
        // Set first so queued main-thread tasks and the options listener see it and return.
        // Subscriptions are removed only if start() ran, but the landscape is detached either way.
        stopping = true
        if (started) {
            nest.changeDispatcher.remove(nestListener)
            Threads.getMain().addTask {
                getParallaxSource()?.onChange?.remove(threadTask)
            }
            if (YoModel.options.onChange.hasListener(optionsListener)) {
                YoModel.options.onChange.remove(optionsListener)
            }
        }
        val landscape = landscape
        if (landscape != null) {
            landscape.onEvent.remove(landscapeListener)
            onLandscapeDetachedImpl(landscape)
            this.landscape = null
        }
    }

    protected open fun onLandscapeDetachedImpl(oldLandscape: Landscape) {
    }

    protected open fun onLandscapeAttachedImpl(landscape: Landscape) {
    }

    protected abstract fun applyOptions()

    protected abstract fun getParallaxSource(): ParallaxSource?

    private fun notifyLandscapeOpened() {
        // Requires an attached landscape. The id is read now, so the queued task counts the
        // landscape open at this moment; an id with no info is reported and not counted.
        val landscape = checkNotNull(landscape)
        onLandscapeAttachedImpl(landscape)
        val id = nest.landscape.info.id
        Threads.getMain().addTask {
            if (stopping) {
                return@addTask
            }
            val info = LandscapeInfoCollection.getOrNull(id)
            if (info == null) {
                ErrorReporter.setStringKey("landscapeId", id)
                severe("landscapeOpened(), landscapeInfo not found, skipped")
                return@addTask
            }
            info.openCounter = info.openCounter + 1
            info.apply()
        }
    }

    /**
     * Reads option and remote-config values on the calling thread, lets the subclass apply its
     * options, then sets the values on the nest's context through its thread controller. Magic
     * parallax needs both the remote flag and the user option.
     */
    private fun onOptionsChanged() {
        val remoteConfig: YoRemoteConfig = YoModel.remoteConfig
        val parallaxEnabled: Boolean = Options.parallax.isEnabled()
        val magicParallax: Boolean =
            remoteConfig.getBoolean("photo_landscape_magic_parallax") && Options.isMagicParallax()
        val medMask = remoteConfig.getMedMaskPercent()
        applyOptions()
        nest.threadController.execute(object : ThreadTask() {
            override fun run() {
                val context: AppContext = nest.context
                context.setParallaxEnabled(parallaxEnabled)
                context.setMagicParallax(magicParallax)
                context.medMaskPercent = medMask
            }
        })
    }

    private fun onLandscapeNestEvent(e: LandscapeEvent) {
        val type: String? = e.type
        log("onLandscapeNestEvent(), e.type=" + type)
        if (type == "openAlarmClock") {
            callbacks.openAlarmClock.invoke()
        }
    }

    /**
     * With parallax disabled the offset is reset to 0,0 even while paused; when enabled, the
     * offset is applied only while the nest plays.
     */
    private fun updateParallax() {
        val source: ParallaxSource = checkNotNull(getParallaxSource())
        val parallaxOffset = source.offset
        val controllerParallaxEnabled: Boolean = nest.context.isParallaxEnabled()
        if (!controllerParallaxEnabled) {
            applyParallaxOffset(0f, 0f)
            return
        }
        val play: Boolean = nest.isPlay
        if (!play) {
            return
        }
        applyParallaxOffset(parallaxOffset.toArray()[0], parallaxOffset.toArray()[1])
    }

    /**
     * Skips a landscape with no parallax layers or whose parallax is frozen.
     */
    private fun applyParallaxOffset(offsetX: Float, offsetY: Float) {
        val parallax = nest.landscape.getParallax()
        val count = parallax.getCount()
        if (count == 0) {
            return
        }
        val frozen = parallax.isFrozen()
        if (frozen) {
            return
        }
        parallax.setOffset(offsetX, offsetY)
    }

    /** The landscape sleeps (stops playing) until each request is released. */
    fun requestSleep() = pause()

    /**
     * Each releaseSleep must match a requestSleep, since both only move the pause count.
     */
    fun releaseSleep() = resume()

    /** The nest that the controller shows its landscapes in. */
    @JvmName("requireNest")
    fun getNest(): LandscapeNest = nest
}
