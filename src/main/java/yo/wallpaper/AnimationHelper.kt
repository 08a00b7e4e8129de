package yo.wallpaper

/**
 * While the landscape may not animate, draws it once a minute, so that the time of day and the
 * weather it shows still move on.
 */
class AnimationHelper(private val controller: WallpaperController) {
    private var enabled = false
    private val frame: () -> Unit = { onFrame() }

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        val glThread = controller.getEngine().glThread
        if (value) glThread.postDelayed(frame, FRAME_INTERVAL_MS) else glThread.cancel(frame)
    }

    private fun onFrame() {
        if (!enabled) return
        val engine = controller.getEngine()
        engine.view.requestRender()
        engine.glThread.postDelayed(frame, FRAME_INTERVAL_MS)
    }

    fun dispose() {
        setEnabled(false)
    }

    companion object {
        const val FRAME_INTERVAL_MS = 60_000L
    }
}
