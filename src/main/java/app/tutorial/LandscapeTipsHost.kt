/*
 * Shows the screen's mood action as a HUD tutorial step and completes the timed guide when that
 * action reports it has finished. doLaunch and onDisposed run their view work on the GL thread.
 * Completion is posted back through Platform.threadController() and ignored once the guide is
 * disposed or finishing. The companion tracks the live instance and decides whether the tip may
 * appear at all.
 */
package app.tutorial

import app.reporting.Crashlytics as ErrorReporter
import geometry.DebugFlags
import geometry.Platform
import rs.core.event.EventListener
import yo.core.options.AppPreferences
import yo.core.options.UiSchemeController as Options

class LandscapeTipsHost(host: GuideController) : TimedLaunchGuide(host) {
    private var tipView: TutorialHudSwipeController? = null
    private var tipIndex = 0
    private val tipListener: EventListener<Any?>

    override fun doLaunch() {
        val screen = screen()
        val that = this
        screen.glThreadController.post {
            if (that.disposed) return@post
            val mood = screen.moodAction
            that.tipView = mood
            mood.setHudState(that.tipIndex)
            mood.getOnFinished().addListener(that.tipListener)
            mood.start()
        }
    }

    /**
     * This only takes effect if it is called before the block posted by doLaunch runs, because
     * that block reads tipIndex once to set the HUD state.
     */
    fun setTipIndex(x: Int) {
        tipIndex = x
    }

    override fun onDisposed() {
        super.onDisposed()
        val that = this
        screen().glThreadController.post {
            that.tipView?.getOnFinished()?.removeListener(that.tipListener)
            that.tipView?.stop()
            that.tipView = null
        }
        instance = null
    }

    companion object {
        private var instance: LandscapeTipsHost? = null
        /**
         * Example: swipe tutorial done, HUD tutorial not done, not suppressed, not first launch
         * and 15 sessions gives true. With 14 sessions it gives false unless DebugFlags.forceTips
         * is set.
         */
        fun canShowTip(): Boolean {
            val options = Options
            return (!options.isSwipeTutorialDone() || !options.isHudTutorialDone()) &&
                !(options.isTutorialSuppressed() || options.isFirstLaunch()) &&
                (AppPreferences.activitySessionCount >= 15L || DebugFlags.forceTips)
        }
    }

    init {
        if (instance != null) {
            ErrorReporter.report(IllegalStateException("ourInstance is not null"))
        }
        instance = this
        tipListener = object : EventListener<Any?> {
            override fun onEvent(data: Any?) {
                // tipView is assigned before this listener is added, so a null here throws
                // IllegalStateException.
                val view = checkNotNull(tipView)
                view.getOnFinished().removeListener(this)
                val listener = fun() {
                    if (finishRequested || disposed) return
                    complete()
                }
                Platform.threadController().post(listener)
            }
        }
    }
}
