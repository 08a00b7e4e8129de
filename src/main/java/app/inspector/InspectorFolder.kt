package app.inspector

import rs.core.event.EventSignal
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.MotionEvent

/**
 * The folder over the HUD's inspector (the weather details): a tap opens or closes it. [onTap]
 * fires on each tap, [onOpenChange] when it opens or closes. While [getAutoHide] is enabled, an
 * open folder closes by itself after [AutoHide.delayMs] without a tap.
 */
class InspectorFolder : Container() {
    /** Closes the open folder after a while. */
    inner class AutoHide {
        private var enabled = true
        var delayMs = 10000L

        fun isEnabled(): Boolean = enabled

        fun setEnabled(value: Boolean) {
            enabled = value
            if (!value) geometry.Platform.getMainThread().cancel(closeAction)
        }

        internal fun schedule() {
            if (!enabled) return
            geometry.Platform.getMainThread().cancel(closeAction)
            geometry.Platform.getMainThread().postDelayed(closeAction, delayMs)
        }
    }

    val onTap = EventSignal<Any?>()
    val onOpenChange = EventSignal<Any?>()
    private var open = false
    private val autoHide = AutoHide()
    private val closeAction: () -> Unit = { if (autoHide.isEnabled()) setOpen(false) }

    init {
        isInteractive = true
        onMotion.add { e: MotionEvent ->
            if (e.isTap) tap()
        }
    }

    /** A tap on the folder (or on the indicator that opens it): opens or closes it. */
    fun tap() {
        onTap.dispatch(this)
        setOpen(!open)
    }

    fun getAutoHide(): AutoHide = autoHide

    fun isOpen(): Boolean = open

    fun setOpen(value: Boolean) {
        if (open == value) return
        open = value
        if (value) autoHide.schedule()
        onOpenChange.dispatch(this)
    }
}
