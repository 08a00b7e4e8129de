/*
 * Delays a subclass's doLaunch until a timer ticks after the guide starts, or launches at once
 * when launchOnStart is set. Each touch on the window view before launch restarts the countdown,
 * so launch waits for a touch-free interval. updateTimer creates the timer when the guide is not
 * suspended and stops and drops it when suspended; it is no longer called once launched. doFinish
 * tears the timer down. The log string gathers lifecycle calls and is attached to the exceptions
 * thrown on inconsistent state.
 */
package app.tutorial

import geometry.DebugFlags
import geometry.Platform
import rs.lib.mp.pixi.MotionEvent as TouchEvent
import timer.RsTimer

abstract class TimedLaunchGuide(host: GuideController) : Guide(host) {
    private var myLaunched = false
    private var myTimer: RsTimer? = null
    var launchOnStart = false

    /**
     * Set from Platform.getTimeMs() each time applyLaunched runs, which is the moment of launch.
     */
    protected var launchTime: Long = 0
        private set

    protected var log = ""

    val isLaunched: Boolean
        get() = myLaunched

    private val viewTouchListener = object : rs.core.event.EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val e = event as TouchEvent
            log += """
            doViewTouch(), myTimer=$myTimer, myIsLaunched=$isLaunched, paused=${window.isPaused()}
            
            """.trimIndent()
            if (!isLaunched && !suspended) {
                if (myTimer == null) {
                    // A missing timer before launch throws only in debug builds; otherwise the
                    // touch is ignored.
                    if (DebugFlags.isDebug) {
                        throw RuntimeException(
                            """
    myTimer is null. this=$this, myIsDisposing=$disposed, myIsCancelled=$finishRequested, myIsRunning=$started
    log...$log
    """.trimIndent()
                        )
                    }
                } else {
                    val timer = checkNotNull(myTimer)
                    // Restarting the countdown means repeated touches keep pushing the launch
                    // back.
                    timer.reset()
                    timer.start()
                }
            }
        }
    }

    private val timerListener = object : rs.core.event.EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val e = event as RsTimer
            if (suspended) return
            if (!isLaunched) {
                applyLaunched(true)
                doLaunch()
            } else {
                // A second tick after launch is treated as an error.
                throw IllegalStateException("Already launched, log...\n$log")
            }
        }
    }

    override fun doDispose() {
    }

    private fun applyLaunched(value: Boolean) {
        myLaunched = value
        launchTime = Platform.getTimeMs()
    }


    override fun doFinish() {
        window.getView().getOnTouch().remove(viewTouchListener)
        log += "doFinish(), myTimer=$myTimer\n"
        val t = myTimer ?: return
        t.stop()
        t.onTick.remove(timerListener)
        myTimer = null
    }

    override fun onSuspended() {
        log += "doPaused(), myTimer=$myTimer\n"
        // Once launched, the timer is neither recreated nor stopped by suspend or resume.
        if (isLaunched) return
        updateTimer()
    }

    override fun onResumed() {
        log += "doResumed(), launched=${isLaunched}, myTimer=$myTimer\n"
        if (isLaunched) return
        updateTimer()
    }

    // The launch timer runs only while the guide is not suspended.
    private fun updateTimer() {
        // Example: not suspended with no timer gives running=false and expected=true, so a timer
        // is created; suspended with a running timer gives running=true and expected=false, so the
        // timer is dropped.
        val running = myTimer?.isRunning() ?: false
        val expected = !suspended
        if (running == expected) return
        if (expected) {
            // A timer that is held but stopped makes this throw instead of being replaced.
            myTimer?.let { throw IllegalStateException("myTimer is already created") }
            createTimer().let {
                it.onTick.add(timerListener)
                it.start()
                myTimer = it
            }
        } else {
            myTimer?.let { it ->
                it.onTick.remove(timerListener)
                it.stop()
                myTimer = null
            }
        }
    }

    override fun doStart() {
        window.getView().getOnTouch().add(viewTouchListener)
        log += "doStart(), paused=$suspended\n"
        // With launchOnStart set, no timer is ever created and the launch happens immediately.
        if (launchOnStart) {
            applyLaunched(true)
            doLaunch()
        } else {
            updateTimer()
        }
    }

    private fun createTimer(): RsTimer {
        return RsTimer(5000, 1)
    }

    /**
     * Called right after isLaunched becomes true, from either doStart or the timer tick.
     */
    protected abstract fun doLaunch()
}
