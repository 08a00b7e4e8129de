/*
 * Runs the screensaver's landscape window through the dream's lifecycle. Attaching builds a
 * full-screen container and, once the app host has loaded, a window whose load task starts at
 * once. Dreaming starts and resumes the window, stopping pauses and stops it, and detaching
 * disposes it.
 */
package nc

import android.service.dreams.DreamService
import android.widget.FrameLayout
import oc.AppHost

/**
 * The screensaver: shows the home landscape in a [DaydreamWindow], full screen and interactive,
 * for as long as the system dreams.
 */
class DaydreamService : DreamService() {
    private var window: DaydreamWindow? = null
    private var attached = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        isInteractive = true
        isFullscreen = true
        val view = FrameLayout(this)
        setContentView(view)
        AppHost.loadHost {
            // The host can finish loading after the dream has been detached; then no window is
            // made.
            if (!attached) return@loadHost
            val win = DaydreamWindow(this, view)
            win.container = view
            win.init()
            checkNotNull(win.loadTask).start()
            window = win
        }
    }

    override fun onDreamingStarted() {
        super.onDreamingStarted()
        AppHost.loadHost {
            window?.start()
            window?.resume()
        }
    }

    override fun onDreamingStopped() {
        window?.pause()
        window?.stop()
        super.onDreamingStopped()
    }

    override fun onDetachedFromWindow() {
        attached = false
        window?.dispose()
        window = null
        super.onDetachedFromWindow()
    }
}
