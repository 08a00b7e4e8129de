package header

import rs.core.event.EventSignal
import view.AppView

/**
 * The step before the landscape organizer opens over a view: [start] gets it ready and then calls
 * [onReady] (on the view's next pass), where the caller opens the organizer. [finish] dismisses it
 * before that; [finishSignal] tells how it ended (result 1: it was ready and opened, 0: dismissed).
 */
class LandscapeOrganizer(private val view: AppView, private val onReady: () -> Unit) {
    class FinishEvent(val organizer: LandscapeOrganizer, val result: Int)

    val finishSignal = EventSignal<FinishEvent>()
    /** How the organizer shows its landscapes, as the view's modes. */
    var mode = 0
    private var title = ""
    private var finished = false
    private var ready = false

    fun setTitle(value: String) {
        title = value
    }

    fun getTitle(): String = title

    fun start() {
        geometry.Platform.getThreadController().post {
            if (finished) return@post
            ready = true
            onReady()
        }
    }

    fun finish() {
        if (finished) return
        finished = true
        finishSignal.dispatch(FinishEvent(this, if (ready) 1 else 0))
    }
}
