/*
 * Creates the time bar view lazily and keeps it in step with the scene. Its moment mirrors the
 * scene moment model in both directions, its period follows the landscape context, its limited-day
 * count follows the license, and its minimum hours follow a debug option. getOrCreateView must run
 * before getView, because the view is a lateinit field and reading it earlier throws. dispose
 * removes the subscriptions that createView made.
 */
package app.hud

import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import geometry.Platform
import root.RootView
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import time.Moment
import timebar.TimeBarView
import yo.lib.mp.model.LicenseManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

class RootViewController(private val rootView: RootView) {
    /**
     * A moment picked on the time bar stops any time scrolling and sets that moment on the scene's
     * time controller.
     */
    private val momentListener = object : EventListener<Moment> {
        override fun onEvent(value: Moment) {
            rootView.getLandscapeView().getController().getTimeScroller().stopScroll()
            val moment = view.getMoment()
            rootView.getSceneModel().getTimeController().setInstantMoment(moment)
        }
    }

    private val deltaListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val deltaEvent = value.data as LandscapeContextDelta
            // Only full context updates or day changes refresh the period.
            if (deltaEvent.all || deltaEvent.dayChanged) {
                refreshPeriod()
            }
        }
    }

    private val timeListener = object : EventListener<Moment> {
        override fun onEvent(value: Moment) {
            // The listener is detached while the scene moment is copied in, so any change event
            // raised by the copy isn't sent back to the time controller; it is reattached
            // afterwards.
            getView().getMoment().onChange.removeListener(momentListener)

            val sceneModel = rootView.getSceneModel()
            val rootModel = getView().getMoment()
            rootModel.assign(sceneModel.getMomentModel().moment)
            rootModel.onChange.addListener(momentListener)
        }
    }

    private lateinit var view: TimeBarView

    private val licenseListener: () -> Unit = {
        licenseChangeCallback()
    }

    private val optionsListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Option changes are expected on the main thread; the update itself is posted through
            // the root view's thread controller.
            Platform.getMain().assertThread()
            rootView.getThreadController().post {
                refreshMinHours()
            }
        }
    }

    private fun getRootView(): RootView {
        return rootView
    }

    private fun refreshMinHours() {
        applyMinHours()
    }

    private fun refreshPeriod() {
        applyPeriod()
    }

    private fun createView(): TimeBarView {
        val sceneModel = rootView.getSceneModel()
        // view is assigned first because every later step reads it through getView.
        view = TimeBarView(sceneModel.getForecastModel(), sceneModel.getMomentModel())

        val ticker = rootView.getLandscapeView().getLandscapeContext()
        ticker.onChange.addListener(deltaListener)

        val sceneTime = sceneModel.getMomentModel().moment
        sceneTime.onChange.addListener(timeListener)
        val viewTime = getView().getMoment()
        viewTime.assign(sceneTime)
        viewTime.onChange.addListener(momentListener)

        applyPeriod()
        applyLicenseLimit()

        YoModel.licenseManager.onChange.addCallback(licenseListener)

        applyMinHours()
        YoModel.options.onChange.addListener(optionsListener)

        return getView()
    }

    private fun licenseChangeCallback() {
        Platform.getMain().assertThread()
        rootView.getThreadController().post {
            licenseRefreshCallback()
        }
    }

    private fun licenseRefreshCallback() {
        applyLicenseLimit()
    }

    private fun applyLicenseLimit() {
        val licenseManager = YoModel.licenseManager
        // A free license passes its limited day count; -1 is passed otherwise.
        val limitedDaysCount = if (licenseManager.isFree()) licenseManager.getLimitedDaysCount() else -1
        getView().setLimitedDaysCount(limitedDaysCount)
    }

    private fun applyMinHours() {
        getView().setMinHoursToFillScreen(DebugOptions.minHoursToFillScreen)
    }

    private fun applyPeriod() {
        val period = getRootView().getLandscapeView().getLandscapeContext().timeModel.getPeriod()
        getView().setPeriod(period)
    }

    fun dispose() {
        val licenseManager: LicenseManager = YoModel.licenseManager
        licenseManager.onChange.removeCallback(licenseListener)

        // Every subscription except the license callback exists only once createView has run, so
        // those are removed only in that case.
        if (::view.isInitialized) {
            view.getMoment().onChange.removeListener(momentListener)
            rootView.getSceneModel().getMomentModel().moment.onChange.removeListener(timeListener)
            rootView.getLandscapeView().getLandscapeContext().onChange.removeListener(deltaListener)
            YoModel.options.onChange.removeListener(optionsListener)
        }
    }

    fun getView(): TimeBarView {
        return view
    }

    fun getOrCreateView(): TimeBarView {
        if (!::view.isInitialized) {
            this.view = createView()
        }
        return getView()
    }
}
