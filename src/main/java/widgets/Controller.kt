package widgets

import rs.core.event.EventQueue

/** A control of the stage that tells when it is acted on; its queue is made when first asked for. */
open class Controller {
    private var actionQueue: EventQueue? = null

    val onAction: EventQueue
        get() = actionQueue ?: EventQueue().also { actionQueue = it }

    /** The action queue, or null while nobody listens. */
    val onActionOrNull: EventQueue?
        get() = actionQueue
}
