package rs.core.event

/**
 * An event that carries what changed ([delta]).
 */
open class DeltaEvent(type: String?, val delta: Any?) : Event(type) {
    val data: Any?
        get() = delta
}
