package scene

/** Tells its listeners when the scene of a view is loaded and ready to show; a listener added later hears it at once. */
class SceneLoader {
    fun interface Listener {
        fun onReady(value: Boolean)
    }

    private val listeners = ArrayList<Listener>()
    var isReady = false
        private set

    fun addListener(listener: Listener) {
        listeners.add(listener)
        if (isReady) listener.onReady(true)
    }

    fun setReady(value: Boolean) {
        if (isReady == value) return
        isReady = value
        for (l in ArrayList(listeners)) l.onReady(value)
    }
}
