package app.hud

import timebar.TimeBarView

/**
 * The tablet HUD's time line: the app's time bar, kept in step with the scene's moment by a
 * [RootViewController] over the HUD's root view.
 */
class TimelineController(hud: LandscapeHud) {
    private val controller = RootViewController(hud.getRootView())
    private val bar: TimeBarView = controller.getOrCreateView()

    fun getView(): TimeBarView = bar

    fun getBar(): TimeBarView = bar

    fun dispose() {
        controller.dispose()
        bar.dispose()
    }
}

