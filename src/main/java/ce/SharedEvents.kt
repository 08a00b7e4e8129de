package ce

import events.CardLaunchEvent
import rs.core.event.EventSignal

/**
 * Events of the landscape screens: a screen asked to be opened, and a landscape that was edited
 * (its id in landscapeId), which reaches every open screen until it is disposed.
 */
class SharedEvents {
    val navigationRequested = EventSignal<CardLaunchEvent>()
    val editResult = EventSignal<CardLaunchEvent>()

    private val onEdit: (CardLaunchEvent) -> Unit = { editResult.dispatch(it) }

    init {
        editBus.add(onEdit)
    }

    fun dispose() {
        editBus.remove(onEdit)
        navigationRequested.dispose()
        editResult.dispose()
    }

    companion object {
        private val editBus = EventSignal<CardLaunchEvent>()

        /** Tells the open screens that the landscape was edited. */
        @JvmStatic
        fun publishEditResult(landscapeId: String) {
            editBus.dispatch(CardLaunchEvent().also { it.landscapeId = landscapeId })
        }
    }
}
