/*
 * Guides a user with no home location into the header location button's initial search, and
 * completes once the location manager reports a home id. doStart registers the home listener and,
 * on the window thread, enters search and stores the button. The timer is started on resume while
 * no home is set, and it retries that step if no button is stored yet. doFinish detaches the
 * listener, stops the timer and clears the stored button on the same window thread that sets it.
 */
package app.tutorial

import app.header.HeaderLocationButton
import app.reporting.Crashlytics
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.core.logInfo
import timer.RsTimer
import yo.lib.mp.model.YoModel

class LocationSearchGuide(host: GuideController) : Guide(host) {
    private var buttonController: HeaderLocationButton? = null
    private val timer = RsTimer(5000, 1)

    private val timerListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val t = event as RsTimer
            window.getThreadController().post {
                // Skips the retry after disposal, or when doStart's posted step has already stored
                // a button.
                if (!disposed && buttonController == null) {
                    val buttonController = checkNotNull(windowContext.getHeader().getLocationButton())
                    buttonController.enterInitialSearch()
                    this@LocationSearchGuide.buttonController = buttonController
                }

            }
        }
    }

    private val homeListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val e = event as DeltaEvent
            // Every change event is checked; only a non-null home id ends the guide.
            if (YoModel.locationManager.getHomeId() != null) {
                onHomeSelected()
            }
        }
    }

    init {
        timer.onTick.add(timerListener)
    }

    private fun onHomeSelected() {
        logInfo("InitialLocaitonSearchGuide.onHomeSelected()")
        complete()
    }

    override fun doDispose() {

    }

    override fun doFinish() {
        YoModel.locationManager.onChange.remove(homeListener)
        if (timer.isRunning()) timer.stop()
        val myWindow = window
        myWindow.getThreadController().post {
            if (disposed) return@post
            val buttonController = buttonController
            if (buttonController != null) {
                this@LocationSearchGuide.buttonController = null
            }
        }
    }

    override fun onSuspended() {
        timer.stop()
    }

    override fun onResumed() {
        if (YoModel.locationManager.getHomeId() == null) {
            timer.reset()
            timer.start()
        }
    }

    override fun doStart() {
        val locationManager = YoModel.locationManager

        // A home that is already chosen is logged as a non-fatal exception, and the guide
        // completes without registering the listener.
        if (locationManager.getHomeId() != null) {
            Crashlytics.forwarder.logException(IllegalStateException("InitialLocationSearchGuide.doStart(), homeId is already selected"))
            complete()
            return
        }
        locationManager.onChange.add(homeListener)

        val myWindow = window
        myWindow.getThreadController().post {
            if (disposed) return@post
            // Entering search a second time is treated as an error.
            if (buttonController != null) {
                throw RuntimeException("unexpected state, myButtonController != null")
            }
            val buttonController = checkNotNull(this@LocationSearchGuide.windowContext.getHeader().getLocationButton())
            buttonController.enterInitialSearch()
            this@LocationSearchGuide.buttonController = buttonController
        }
    }

}
