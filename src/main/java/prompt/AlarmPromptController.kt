package prompt

import rs.core.event.EventSignal
import rs.lib.mp.pixi.Container

/**
 * The alarm's prompt over the scene. [show] puts it on the parent; the answer is [result]
 * (1 snooze, 2 dismiss, 0 none), and [event] is dispatched when the prompt is finished.
 */
class AlarmPromptController(private val parent: Container) {
    @JvmField
    val event = EventSignal<Any?>()
    @JvmField
    var result = 0
    private val view = Container().apply { name = "alarmPrompt" }

    fun isShowing(): Boolean = view.parent != null

    fun show() {
        result = 0
        if (!isShowing()) parent.addChild(view)
    }

    fun finish() {
        if (isShowing()) parent.removeChild(view)
        event.dispatch(null)
    }
}
