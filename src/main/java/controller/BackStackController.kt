package controller

import app.window.LandscapeWindow

/**
 * The landscapes a window was asked to show, the last one on top: it opens in the window as soon
 * as the window is open.
 */
class BackStackController(private val win: LandscapeWindow) {
    private val stack = ArrayList<String>()
    private val openTop: () -> Unit = { openLast() }

    fun navigate(target: String) {
        stack.add(target)
        if (win.isOpened) openLast() else win.onOpened.addListener(openTop)
    }

    private fun openLast() {
        win.onOpened.removeListener(openTop)
        val target = stack.lastOrNull() ?: return
        win.glThreadController.post { if (!win.isDisposed) win.openLandscape(target, true) }
    }

    fun dispose() {
        win.onOpened.removeListener(openTop)
        stack.clear()
    }
}
