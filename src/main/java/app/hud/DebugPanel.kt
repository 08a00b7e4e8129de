/*
 * Shows a debug overlay on the HUD with buttons that play numbered sound effects, step a frame
 * number through five values, toggle landscape playback and send the q, w and e keys to the
 * landscape. attach subscribes to option changes on the model thread and runs a first refresh.
 * Each change is forwarded to the UI thread and then to the HUD thread, where the panel is built
 * once and then shown or hidden. The sound pool is created lazily when the panel is shown and
 * released by detach.
 */
package app.hud

import app.landscape.download.Landscape
import app.landscape.download.LandscapeNest
import app.window.LandscapeWindow
import audio.SoundPool2 as SoundPool
import audio.SoundPoolFactory
import geometry.DebugFlags
import geometry.Platform
import geometry.Task
import layout.HorizontalLayout
import layout.VerticalLayout
import rs.core.event.EventListener
import rs.core.logDebug
import rs.lib.mp.ui.LayoutContainer
import view.AppView
import util.PathUtils
import widgets.TestButton
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

class DebugPanel(private val rootView: AppView) {
    var panel: LayoutContainer? = null
        private set
    private var audioController: SoundPool? = null
    /**
     * Current frame, kept in 1..frameCount by the two step methods and inserted into every effect
     * path.
     */
    private var frameIndex = 1
    private val effectName = "thunder"

    private val model: LandscapeWindow
        get() = rootView.landscapeWindow()

    private val frameCount = 5

    /**
     * Wraps past the end, so from 5 the next step gives 1, then plays the yolib variant of the new
     * frame.
     */
    private fun stepForward() {
        frameIndex++
        if (frameIndex > frameCount) frameIndex = 1
        playYoLibEffect()
    }

    private fun togglePlay() {
        // Requires the landscape's parent to be a LandscapeNest; the cast throws otherwise.
        val nest = landscape.parent as LandscapeNest
        nest.isPlay = !nest.isPlay
    }

    /**
     * Wraps below the start, so from 1 the step gives frameCount, which is 5.
     */
    private fun stepBackward() {
        frameIndex--
        if (frameIndex < 1) frameIndex = frameCount
        playYoLibEffect()
    }

    private fun sendKeyQ() = sendKey("q")
    /**
     * Fires on any options change and posts the refresh to the UI thread rather than running it on
     * the notifying thread.
     */
    private val thunderListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            rootView.uiThread().post {
                refreshPanel()
            }
        }
    }

    private fun refreshPanel() {
        val lhud = rootView.hud()
        // Read before posting, so the HUD thread applies the state seen at refresh time; both the
        // option and the debug flag must be on.
        val visible: Boolean = DebugOptions.isPanelVisible && DebugFlags.isDebug
        lhud.threadController.post {
            var panel = this.panel
            if (visible) {
                // Built once and added to the overlay; later refreshes only toggle isVisible, so
                // hiding never removes or rebuilds it.
                if (panel == null) {
                    panel = buildPanel()
                    this.panel = panel
                    lhud.overlay().addChild(panel)
                }
                // The pool is created only once the panel is shown, so effects requested before
                // then are only logged.
                if (audioController == null) audioController = SoundPoolFactory.create(model.soundManager)
                panel.isVisible = true
                lhud.requestLayout()
                return@post
            }

            if (panel != null) {
                panel.isVisible = false
                lhud.requestLayout()
            }
        }
    }

    private fun sendKey(key: String) {
        val runnable = Task {
            rootView.hud().landscape.handleKey(key)
        }

        // The key reaches the landscape on the UI thread, not on the thread that handled the tap.
        rootView.uiThread().postTask(runnable)
    }

    private fun playYoLibEffect() {
        var s = "yolib/$effectName"
        // For frame 3 the path is "yolib/thunder-", then PathUtils.formatNumber(3), then "11"; the
        // core variant leaves out the trailing "11".
        s = s + "-" + PathUtils.formatNumber(frameIndex) + "11"
        playEffect(s, 1f, 0f)
    }

    private fun playCoreEffect() {
        var s = "core/$effectName"
        s = s + "-" + PathUtils.formatNumber(frameIndex)
        playEffect(s, 1f, 0f)
    }

    private fun playEffect(s: String, volume: Float, pan: Float) {
        logDebug(s)
        // With no pool yet, or after detach, the play call is skipped and only the log line
        // remains.
        audioController?.play(s, volume, pan, 0)
    }

    private fun sendKeyW() {
        sendKey("w")
    }

    private fun sendKeyE() {
        sendKey("e")
    }

    private fun triggerYoLibEffect() {
        playYoLibEffect()
    }

    private fun triggerCoreEffect() {
        playCoreEffect()
    }

    private fun runStepBackward() {
        stepBackward()
    }

    private fun runStepForward() {
        stepForward()
    }

    /**
     * Every panel button shares the round skin and the same layout mode; a tap runs the given
     * action.
     */
    private fun createButton(action: () -> Unit): TestButton {
        return TestButton().apply {
            skinName = "round-button"
            initSkin()
            setLayoutMode(1)
            onTap.add(object : EventListener<TestButton> {
                override fun onEvent(value: TestButton) {
                    action()
                }
            })
        }
    }

    val landscape: Landscape
        get() = rootView.hud().landscape

    private fun buildPanel(): LayoutContainer {
        val window = rootView.uiManager()
        // Gaps and padding below are multiplied by screen density so that spacing scales with the
        // display.
        val density = window.getDensity()
        val boxLayout = VerticalLayout().apply { setAlign(7) }
        val root: LayoutContainer = LayoutContainer(boxLayout)
        root.name = "Debug Panel"

        val tapeLayout = HorizontalLayout().apply {
            setGap(5 * density)
            setPadding(4 * density)
            setAlign(7)
        }

        val tape = LayoutContainer(tapeLayout)
        root.addChild(tape)

        // First row holds the effect and frame controls, labelled through the text field.
        var button = createButton { triggerYoLibEffect() }
        button.textField().setText("a")
        tape.addChild(button)

        button = createButton { triggerCoreEffect() }
        button.textField().setText("b")
        tape.addChild(button)

        button = createButton { runStepBackward() }
        button.textField().setText("c")
        tape.addChild(button)

        button = createButton { runStepForward() }
        button.textField().setText("d")
        tape.addChild(button)

        button = createButton { togglePlay() }
        button.textField().setText("p")
        tape.addChild(button)

        val mainTape: LayoutContainer = LayoutContainer(HorizontalLayout().apply {
            setGap(5 * density)
            setPadding(4 * density)
            setAlign(7)
        })
        root.addChild(mainTape)

        // Second row holds the key buttons, labelled through setTitle instead.
        button = createButton { sendKeyQ() }
        button.setTitle("q")
        mainTape.addChild(button)

        button = createButton { sendKeyW() }
        button.setTitle("w")
        mainTape.addChild(button)

        button = createButton { sendKeyE() }
        button.setTitle("e")
        mainTape.addChild(button)

        return root
    }

    /**
     * Must be called before the panel can appear; the first refresh happens only after the
     * listener is registered on the model thread.
     */
    fun attach() {
        Platform.modelThread().post {
            addListener()
        }
    }

    fun detach() {
        Platform.modelThread().post {
            removeListener()
        }
        // Disposed at once, while the listener removal is only posted, so a refresh already in
        // flight may still make a new pool.
        audioController?.dispose()
        audioController = null
    }

    private fun addListener() {
        YoModel.options.onChange.add(thunderListener)
        refreshPanel()
    }

    private fun removeListener() {
        YoModel.options.onChange.remove(thunderListener)
    }
}
