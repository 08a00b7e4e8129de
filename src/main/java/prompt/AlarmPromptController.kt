package prompt

import app.localization.Localizer
import rs.core.event.EventSignal
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.pixi.Container

/**
 * The alarm's prompt over the scene: a snooze and a dismiss button side by side in the middle of
 * the parent. [show] puts it on the parent; the answer is [result] (1 snooze, 2 dismiss, 0 none),
 * and [event] is dispatched when the prompt is finished, by a button or by [finish].
 */
class AlarmPromptController(private val parent: Container) {
    @JvmField
    val event = EventSignal<Any?>()
    @JvmField
    var result = 0
    val snoozeButton = button("Snooze", 1)
    val dismissButton = button("Dismiss", 2)
    private val view = Container().apply {
        name = "alarmPrompt"
        addChild(snoozeButton)
        addChild(dismissButton)
    }

    private fun button(label: String, answer: Int) = RsButton().apply {
        name = label.lowercase()
        build()
        text = Localizer.localize(label)
        onClick.add { result = answer; finish() }
    }

    fun isShowing(): Boolean = view.parent != null

    fun show() {
        result = 0
        if (isShowing()) return
        parent.addChild(view)
        snoozeButton.validate()
        dismissButton.validate()
        val stage = parent.stage ?: return
        val gap = snoozeButton.height / 2
        snoozeButton.x = (stage.viewportWidth - snoozeButton.width - gap - dismissButton.width) / 2
        dismissButton.x = snoozeButton.x + snoozeButton.width + gap
        snoozeButton.y = (stage.viewportHeight - snoozeButton.height) / 2
        dismissButton.y = snoozeButton.y
    }

    fun finish() {
        if (isShowing()) parent.removeChild(view)
        event.dispatch(null)
    }
}
