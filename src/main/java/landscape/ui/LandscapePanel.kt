/*
 * Reports the loading state of the nest's current landscape content task through a message line, a
 * progress bar and a retry button. While on stage it listens to the task's start, progress, error
 * and finish signals, and moves those listeners to the new task whenever the nest swaps
 * landscapes. After an error it recovers in two ways: a subscription to the download manager's
 * connection signal, tracked by pendingReload, reloads once the device is connected, and the
 * Watchdog landscapeLoader, started only while connected, calls checkForError to reactivate the
 * landscape. updateLayout is the one place that turns the task's error and running state into what
 * is shown. Everything subscribed in doStageAdded is released in doStageRemoved.
 */
package landscape.ui

import config.AppFlags
import geometry.DebugFlags
import core.Watchdog
import download.DownloadManager
import app.landscape.download.Landscape
import app.landscape.download.LandscapeChangeEvent
import app.landscape.download.LandscapeNest
import layout.VerticalLayout
import app.localization.Localizer
import app.reporting.Crashlytics as ErrorReporter
import dpi.DpiScale
import rs.core.MpLogger
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.formatStackTrace
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.Stage
import rs.lib.mp.ui.ContentContainer as ContentPanel
import rs.lib.mp.ui.LayoutContainer
import widget.ProgressBar
import rs.lib.mp.gl.ui.RsButton as TextButton
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Construction throws if the nest has no stage, because the layout's padding comes from that
 * stage's DPI scale.
 */
abstract class LandscapePanel(
    private val landscapeNest: LandscapeNest
) : ContentPanel(LayoutContainer(createLayout(landscapeNest.stage ?: throw IllegalStateException("Required value was null.")))) {
    /**
     * True exactly while onConnectionChange is subscribed to the connection signal; every site
     * that subscribes or unsubscribes flips this flag first, so a subscription is added once and
     * removed once.
     */
    private var pendingReload = false
    /**
     * When set, updateLayout keeps the whole panel invisible even if there is a message or error
     * to show.
     */
    protected var hidden = false
    /**
     * The watchdog is given checkForError as its callback; it is started after an error while
     * connected, stopped when the task starts again, and reset on finish, retry, landscape change
     * and stage removal.
     */
    protected var landscapeLoader = Watchdog(this::checkForError)
    /**
     * This is the landscape whose content task the listeners are attached to; it starts as the
     * nest's landscape and is replaced only in landscapeChangeListener.
     */
    private var landscapeTask: Landscape = landscapeNest.landscape
    private val messageField: TextButton
    private val progressBar: ProgressBar
    private val retryButton: TextButton
    private val retryListener = object : EventListener<TextButton> {
        override fun onEvent(value: TextButton) {
            // A manual retry drops any pending watchdog run and reactivates the landscape right
            // away with true as the second flag.
            landscapeLoader.reset()
            applyLoading(true)
        }
    }
    private val onStartListener = { _: TaskEvent -> onTaskStart() }
    private val onProgressListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            val qt = landscapeTask.getContentTask()
            // Progress is units divided by totalUnits; 0 over 0 gives NaN and is shown as 0, while
            // 30 over 120 gives 0.25, which becomes 25 on the bar's 0 to 100 scale.
            val progress = qt.units.toFloat() / qt.totalUnits.toFloat()
            progressBar.setProgress((if (progress.isNaN()) 0f else progress) * 100)
        }
    }
    private val onErrorListener = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            // The connection subscription is brought in line with the task's error state before
            // the watchdog is considered.
            updateRetryState()
            var qt = landscapeTask.getContentTask()
            if (qt.error != null) {
                if (qt.errorEvent != null) {
                    // The watchdog is started only while connected; when offline, recovery is left
                    // to onConnectionChange.
                    if (DownloadManager.isConnected()) {
                        landscapeLoader.start()
                    }
                } else {
                    // An error with no error event is treated as an invalid task state, and the
                    // listener throws instead of updating the layout.
                    throw IllegalStateException("contentTask.getErrorEvent() is null, error=${qt.error}, contentTask.isFinished()=${qt.isFinished}")
                }
            }
            updateLayout()
        }
    }

    private val onFinishListener = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            updateRetryState()
            val qt = landscapeTask.getContentTask()
            getThreadController().checkThread()
            landscapeLoader.reset()
            // A finish without an error ends the wait for connectivity.
            if (pendingReload && qt.error == null) {
                pendingReload = false
                DownloadManager.getConnectionSignal().unsubscribe(::onConnectionChange)
            }
            // A cancelled task returns early, leaving the layout as it was.
            if (qt.isCancelled) return
            updateLayout()
        }
    }

    private val landscapeChangeListener = { e: LandscapeChangeEvent ->
        e.oldLandscape?.let { oldLandscape ->
            val qt = oldLandscape.getContentTask()
            qt.onStartSignal.remove(onStartListener)
            qt.onProgressSignal.removeListener(onProgressListener)
            qt.onErrorSignal.removeListener(onErrorListener)
            qt.onFinishSignal.removeListener(onFinishListener)
            if (oldLandscape.isActive()) {
                oldLandscape.setActive(false, true)
            }
        }
        val landscape = e.newLandscape ?: throw IllegalStateException("Required value was null.")
        val qt = landscape.getContentTask()
        qt.onStartSignal.add(onStartListener)
        qt.onProgressSignal.addListener(onProgressListener)
        qt.onErrorSignal.addListener(onErrorListener)
        qt.onFinishSignal.addListener(onFinishListener)
        landscapeTask = e.newLandscape ?: throw IllegalStateException("Required value was null.")
        landscapeLoader.reset()
        if (qt.error != null) {
            // A new landscape that already carries an error is reactivated immediately instead of
            // waiting for a retry.
            applyLoading(true)
        }
        updateLayout()
    }

    /** The name of the panel's style in the theme; subclasses name their own. */
    protected open fun getStyleName(): String = "LandscapePanel"

    /**
     * The content layout has 4 units of padding times the DPI scale, so a scale of 3 gives 12.
     */
    companion object {
        private fun createLayout(stage: Stage): VerticalLayout {
            val dvr = stage.getUiManager().getDpiScale()
            val layout = VerticalLayout()
            layout.setAlign(5)
            layout.setPadding(4 * dvr)
            return layout
        }
    }

    init {
        setName("landscapePanel")
        var stage = landscapeNest.stage ?: throw IllegalStateException("Required value was null.")
        var skin = stage.getUiManager()
        val dvr = skin.getDpiScale()
        var field = TextButton()
        field.setName("RsButtonTransparent")
        field.setAlphaKey("alpha")
        field.setColorKey("color")
        field.setInteractive(false)
        field.init()
        val panelSkin = skin.getTheme() ?: throw IllegalStateException("Required value was null.")
        val palette = panelSkin.getButtonStyle()
        field.getProps().setStyle(palette)
        field.setVisible(false)
        val content = getContent() as LayoutContainer
        content.addChild(field)
        messageField = field
        var pb = ProgressBar()
        pb.setColor(0xffffff)
        pb.setBackgroundColor(0xffffff)
        pb.setFillAlpha(0.8f)
        pb.setBackgroundAlpha(0.2f)
        pb.setHeight(8 * dvr)
        content.addChild(pb)
        this.progressBar = pb
        val retryButton = TextButton()
        retryButton.setName("RsButtonTransparent")
        retryButton.setAlphaKey("alpha")
        retryButton.setColorKey("color")
        retryButton.init()
        val buttonPalette = panelSkin.getButtonStyle()
        // With a factor of 0 this is always 0 whatever the scale, so the retry button's pivot is
        // set to its origin.
        val z = 0 * dvr
        retryButton.getProps().setStyle(buttonPalette)
        retryButton.getProps().setLabel(Localizer.translate("Retry"))
        retryButton.setStyleType(2)
        if (AppFlags.isTv()) {
            retryButton.setFocusable(true)
        }
        retryButton.setFlat(true)
        retryButton.onClick.addListener(retryListener)
        retryButton.setIcon(DpiScale.getInstance().getIconSet().getIcon("reload"))
        retryButton.setPivotX(z)
        retryButton.setPivotY(z)
        // The retry button is a fixed square of 44 units times the DPI scale, for example 88 at a
        // scale of 2.
        val bSize = 44 * dvr
        retryButton.fixedWidth = bSize
        retryButton.fixedHeight = bSize
        retryButton.setVisible(false)
        content.addChild(retryButton)
        this.retryButton = retryButton
        landscapeLoader.name = "LandscapePanel, stage=${stage.getName()}"
    }

    // Reloads the landscape when its content task has an error.
    private fun checkForError() {
        // The watchdog's reload passes false as setActive's second flag, while a manual retry and
        // a reconnect pass true.
        if (landscapeTask.getContentTask().error != null) applyLoading(false)
    }

    /**
     * Calls made while disconnected are ignored. On the first call while connected, the handler
     * unsubscribes itself and posts the reload through the stage's thread controller instead of
     * reloading inside the signal callback.
     */
    private fun onConnectionChange() {
        val dM: DownloadManager = DownloadManager
        if (!dM.isConnected()) {
            return
        }
        if (pendingReload) {
            pendingReload = false
            dM.getConnectionSignal().unsubscribe(::onConnectionChange)
        }
        // This throws if the panel has left its stage by the time connectivity returns.
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        stage.getThreadController().post(::reloadNow)
    }

    private fun reloadNow() {
        applyLoading(true)
    }

    private fun onTaskStart() {
        // A task that has started again makes the pending watchdog run pointless, so the watchdog
        // is stopped.
        if (landscapeLoader.isStarted()) {
            landscapeLoader.stop()
        }
        updateLayout()
    }

    /**
     * Activates the current landscape, passing z through as setActive's second flag, and then
     * refreshes the display.
     */
    private fun applyLoading(z: Boolean) {
        landscapeTask.setActive(true, z)
        updateLayout()
    }

    private fun updateLayout() {
        var qt = landscapeTask.getContentTask()
        // The name comes from the nest's current landscape, while the error and progress come from
        // landscapeTask.
        val landscape: Landscape = landscapeNest.landscape
        val landscapeInfo: LandscapeInfo? = landscape.getInfo()
        val name = landscapeInfo?.manifest?.name
        val stage = landscapeNest.stage ?: throw IllegalStateException("Required value was null.")
        val dvr = stage.getUiManager().getDpiScale()
        val layout = messageField.getTextField() ?: throw IllegalStateException("Required value was null.")
        // The message wraps at the screen width minus a 20-unit margin scaled by DPI, for example
        // 1080 minus 40 gives 1040 at a scale of 2.
        layout.setMaxWidth(AppFlags.getScreenWidth() - 20 * dvr)
        val error = qt.error
        var visible = true
        var message: String
        // With an error and a name, the message becomes the translated word Landscape and the
        // quoted name, followed by the translated message key on a new line, or by the translated
        // word Error on the same line when there is no key.
        if (error != null) {
            message = Localizer.translate("Landscape")
            if (name != null) {
                message += " \"" + Localizer.translate(name) + "\""
            }
            val mesId = error.getMessageKey()
            message = if (mesId != null) {
                """
                    $message
                    ${Localizer.translate(mesId)}
                    """.trimIndent()
            } else {
                message + " " + Localizer.translate("Error")
            }
            messageField.setText(message)
        } else if (qt.isRunning) {
            message = Localizer.translate("Loading landscape...")
            messageField.setText(message)
        } else {
            // With no error and no running task there is nothing to report, so the message and the
            // panel are hidden.
            visible = false
        }
        messageField.setVisible(visible)
        // The bar shows only while the task runs without an error; in the error state the retry
        // button takes its place.
        val progressBarVisible = qt.isRunning && error == null
        progressBar.setVisible(progressBarVisible)
        val progress = qt.units.toFloat() / qt.totalUnits.toFloat()
        progressBar.setProgress((if (progress.isNaN()) 0f else progress) * 100)
        val buttonVisible = error != null
        // An error with no error event throws in debug builds with the error's construction stack
        // and a limited log attached, and other builds only log it.
        if (error != null && qt.errorEvent == null) {
            val details = """
                    error=$error, contentTask.isFinished()=${qt.isFinished}, landscape=$landscapeTask, error.constructionStack...
                    ${formatStackTrace(error.getConstructionStack())}
                    log...
                    ${MpLogger.buildLimitedLog()}
                    """.trimIndent()
            if (DebugFlags.isDebug) {
                throw IllegalStateException("LandscapePanel, contentTask.getErrorEvent() is null, $details")
            }
            DebugFlags.logError("LandscapePanel, contentTask.getErrorEvent() is null", details)
        }
        retryButton.setVisible(buttonVisible)
        // The panel's visibility follows the message's visibility unless hidden forces it off.
        setVisible(if (hidden) false else visible)
        invalidate()
        applyLayout()
    }

    /**
     * Subscribes to the connection signal when the task has an error and unsubscribes when it does
     * not, using pendingReload so that neither call is repeated.
     */
    private fun updateRetryState() {
        var qt = landscapeTask.getContentTask()
        if (qt.error != null) {
            if (!pendingReload) {
                pendingReload = true
                DownloadManager.getConnectionSignal().subscribe(::onConnectionChange)
            }
        } else {
            if (pendingReload) {
                pendingReload = false
                DownloadManager.getConnectionSignal().unsubscribe(::onConnectionChange)
            }
        }
    }

    override fun doDispose() {
        // The watchdog is disposed and any connection subscription is dropped before the base
        // class disposes the widget.
        landscapeLoader.dispose()
        if (pendingReload) {
            pendingReload = false
            DownloadManager.getConnectionSignal().unsubscribe(::onConnectionChange)
        }
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateRetryState()
        var qt = landscapeTask.getContentTask()
        val error = qt.error
        if (error != null) {
            // An errored task that is still running is reactivated; an errored task that is not
            // running is reported rather than restarted.
            if (qt.isRunning) {
                applyLoading(true)
            } else {
                ErrorReporter.reportError(IllegalStateException("contentTask.getError() != null, but task not running, contentTask.getError()=$error"))
            }
            // The watchdog starts only if the error has an event and the device is connected,
            // matching the rule in onErrorListener.
            if (qt.errorEvent != null && DownloadManager.isConnected()) {
                landscapeLoader.start()
            }
        }
        // Listeners are attached here and not in the constructor, so a panel that is off stage
        // receives no task or nest events.
        landscapeNest.onLandscapeChange.add(landscapeChangeListener)
        qt.onStartSignal.add(onStartListener)
        qt.onProgressSignal.addListener(onProgressListener)
        qt.onErrorSignal.addListener(onErrorListener)
        qt.onFinishSignal.addListener(onFinishListener)
        // The panel starts hidden, and the updateLayout call that follows decides whether it
        // should be shown.
        setVisible(false)
        updateLayout()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        landscapeNest.onLandscapeChange.remove(landscapeChangeListener)
        // These are the listeners on the task currently tracked in landscapeTask, the same one
        // they were last attached to.
        var qt = landscapeTask.getContentTask()
        qt.onStartSignal.remove(onStartListener)
        qt.onProgressSignal.removeListener(onProgressListener)
        qt.onErrorSignal.removeListener(onErrorListener)
        qt.onFinishSignal.removeListener(onFinishListener)
        landscapeLoader.reset()
        if (pendingReload) {
            pendingReload = false
            DownloadManager.getConnectionSignal().unsubscribe(::onConnectionChange)
        }
        // Leaving the stage also deactivates the landscape, and this is the same deactivation done
        // for a replaced landscape.
        if (landscapeTask.isActive()) {
            landscapeTask.setActive(false, true)
        }
    }
}
