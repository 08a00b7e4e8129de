/*
 * Starts the screen's weather view model on the GL thread and completes this timed guide when the
 * model's dispatcher first fires. The listener removes itself, then posts completion through
 * Platform.threadController(), where it is dropped if the guide is disposed or already finishing.
 */
package app.tutorial

import app.reporting.Crashlytics as ErrorReporter
import geometry.Platform
import rs.core.event.EventSignal2

class LandscapeTips(host: GuideController) : TimedLaunchGuide(host) {
    private val tipListener: EventSignal2 = object : EventSignal2 {
        override fun onEvent() {
            if (disposed) return
            screen().weatherViewModel.dispatcher.removeListener(this)
            val callback = fun() {
                if (finishRequested || disposed) return
                complete()
            }
            Platform.threadController().post(callback)
        }
    }

    override fun doLaunch() {
        screen().glThreadController.post {
            if (disposed) return@post
            val viewModel = screen().weatherViewModel
            viewModel.dispatcher.addListener(tipListener)
            viewModel.start()
        }
    }

    override fun onDisposed() {
        super.onDisposed()
        instance = null
    }

    companion object {
        private var instance: LandscapeTips? = null
    }

    /**
     * One live instance is expected; a second is reported but still takes the slot that onDisposed
     * clears.
     */
    init {
        if (instance != null) {
            ErrorReporter.report(IllegalStateException("ourInstance is not null"))
        }
        instance = this
    }
}
