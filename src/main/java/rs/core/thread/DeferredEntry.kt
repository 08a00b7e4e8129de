/*
 * Wraps a deferred lambda so Deferrer can skip it once it is cancelled during a drain.
 */
package rs.core.thread

class DeferredEntry(val lambda: () -> Unit, private val name: String) {
    var isCancelled = false
}
