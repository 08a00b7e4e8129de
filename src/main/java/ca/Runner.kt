package ca

/**
 * A piece of work run over a view, such as a game over the landscape: it runs while enabled, and
 * is disabled for good once disposed.
 */
abstract class Runner {
    private var enabled = false
    var isDisposed = false
        private set

    fun setEnabled(value: Boolean) {
        enabled = value && !isDisposed
    }

    fun isEnabled(): Boolean = enabled

    open fun dispose() {
        enabled = false
        isDisposed = true
    }
}
