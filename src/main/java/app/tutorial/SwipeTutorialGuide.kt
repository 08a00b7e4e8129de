/*
 * Runs the window's time swipe tutorial once the TimedLaunchGuide base launches it, passing
 * reminder mode as the tutorial's skipped flag. The completion listener removes itself. Then, on
 * the main thread, it bumps the reminder count, marks the swipe complete and saves options as the
 * result requires, and finally completes the guide. Analytics events mark the start, the finish,
 * and the launch and completion of a reminder.
 */
package app.tutorial

import app.reporting.Analytics
import geometry.Platform
import rs.core.logInfo
import yo.core.options.TutorialOptions
import yo.lib.mp.model.YoModel

class SwipeTutorialGuide(host: GuideController) : TimedLaunchGuide(host) {
    var isReminderMode: Boolean = false

    private val completionListener = object : rs.core.event.EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val tutorial = window.getTimeSwipeTutorial()
            // Removed on the first event, so the handler runs once per launch.
            tutorial.eventDispatcher.remove(this)
            logInfo("onTimeSwipeTutorialFinish(), complete=${tutorial.isFinished()}")
            Platform.getMainThread().post {
                // A reminder counts as shown when the swipe tutorial finished or option 1 was
                // selected; its time is recorded, so the next reminder waits 60 days.
                if (isReminderMode && (tutorial.isFinished() || tutorial.getSelectedOption() == 1)) {
                    TutorialOptions.instance.setReminderCount(TutorialOptions.instance.getReminderCount() + 1)
                    yo.core.options.AppPreferences.setSwipeReminderTimestamp(app.time.TimeUtils.now())
                }
            }

            // An unfinished tutorial completes the guide without setting the time swipe complete
            // option.
            if (!tutorial.isFinished()) {
                Platform.getMainThread().post {
                    complete()
                }
            } else {
                Platform.getMainThread().post {
                    if (isReminderMode) {
                        Analytics.forwarder.logEvent("screen_swipe_reminder_complete", null)
                    }
                    TutorialOptions.instance.setTimeSwipeComplete(true)
                    YoModel.options.save()
                    complete()
                }
            }

        }
    }

    override fun doLaunch() {
        // checkNotNull throws IllegalStateException with this message when the atlas task is
        // missing.
        checkNotNull(window.tutorialAtlasTask) {"win.tutorialAtlasTask is null"}

        if (isReminderMode) {
            Analytics.forwarder.logEvent("screen_swipe_reminder", null)
        }
        window.getThreadController().post {
            if (disposed) return@post
            val tutorial = window.getTimeSwipeTutorial()
            tutorial.setSkipped(isReminderMode)
            tutorial.eventDispatcher.add(completionListener)
            tutorial.start2()
        }
    }

    override fun doFinish() {
        // Calling super keeps the base class's touch listener removal and timer teardown.
        super.doFinish()
        Analytics.forwarder.logEvent("tutorial_complete", null)
    }

    override fun doStart() {
        super.doStart()
        Analytics.forwarder.logEvent("tutorial_begin", null)
    }
}
