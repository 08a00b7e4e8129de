package animator

/** An animation that tells its listeners when it starts, repeats, ends or is cancelled. */
abstract class UiSchemeController {
    interface Listener {
        fun onAnimationStart(animation: UiSchemeController)
        fun onAnimationRepeat(animation: UiSchemeController)
        fun onAnimationEnd(animation: UiSchemeController)
        fun onAnimationCancel(animation: UiSchemeController)
    }

    protected val listeners = ArrayList<Listener>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    abstract fun setDuration(ms: Long)

    abstract fun cancel()
}
