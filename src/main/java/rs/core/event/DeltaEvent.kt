package rs.core.event

/**
 * An event that carries what changed ([delta]).
 */
open class DeltaEvent<T>(type: String?, val delta: T?) : Event(type) {
    val data: T?
        get() = delta
}
