/*
 * Produces a wandering value, phase, that swings around a centre value within a band set by the
 * amplitudes. A timer, started and stopped through setEnabled, calls onTick. Each tick either
 * anchors a new leg aimed at a random goal in the band, or moves phase along the curve and fires
 * changeEvent. Changing the centre value, amplitude or frequency, or disabling, clears lastTarget
 * so that a fresh leg begins.
 */
package app.wind

import app.reporting.Crashlytics as ErrorReporter
import geometry.DebugFlags
import geometry.Platform
import timer.RsTimer
import kotlin.math.abs
import kotlin.random.Random
import rs.core.event.EventSignal

class WindSimulation {
    val changeEvent = EventSignal<Any?>()
    private var stopped = false
    private var damping = 0.05f

    private var targetAmplitude = 0f
    private var amplitudeStart = 0f
    var phase = 0f
        private set
    private var curve: WindCurve = QuadraticWindCurve(1.0f, 5f)

    private var lastTarget = Float.NaN
    private var startTime = 0L
    private var startValue = 0f
    private var value = 0f
    private var enabled = false

    /**
     * Ticks per second
     */
    private var frequency = 25f
    private val ticker: RsTimer

    abstract class WindCurve(val baseValue: Float, val slope: Float) {
        abstract fun valueAt(dt: Float): Float
    }

    class QuadraticWindCurve(baseWind: Float, slope: Float) : WindCurve(baseWind, slope) {
        override fun valueAt(dt: Float): Float {
            return baseValue * dt + slope * dt * dt / 2f
        }
    }

    init {
        setAmplitude(2f)
        // The initial interval is 40 ms times DebugFlags.scale; setFrequency replaces it.
        ticker = RsTimer((DebugFlags.scale * 40).toLong())
        ticker.tickEvent.add(this::onTick)
    }

    private fun oscillate() {

        if (abs(phase + damping) > 10) {
            damping = -damping
        }
        phase += damping

        notifyChange()
    }

    private fun notifyChange() {
        changeEvent.dispatch(null)
    }

    private fun getMaxValue(): Float {
        return value + targetAmplitude
    }

    private fun getMinValue(): Float {
        return value - amplitudeStart
    }

    private fun onTick(t: RsTimer) {
        if (stopped) {
            oscillate()
            return
        }
        // A NaN lastTarget means no leg is under way, so this tick only anchors a new leg at value
        // and does not move phase.
        if (lastTarget.isNaN()) {
            beginInterpolation(value)
            return
        }
        val dt = (Platform.timeMillis() - startTime) / 1000f// to seconds
        var a = curve.valueAt(dt)
        // The sign is flipped when the goal lies below the anchor. For example, with anchor 4 and
        // goal 3, phase moves down as 4 − a.
        if (startValue - lastTarget < 0) {
            a = -a
        }
        phase = lastTarget + a
        // Example with curve 2·dt², anchor 4 and goal 5: phase covers the 1.0 gap after about 0.71
        // s, snaps to 5, and the next leg is anchored there. With zero base and slope, a stays 0
        // and phase never leaves the anchor.
        if (abs(a) > abs(startValue - lastTarget)) {
            phase = startValue
            notifyChange()
            beginInterpolation(phase)
            return
        }
        notifyChange()
        return
    }

    private fun resetTarget() {
        lastTarget = Float.NaN
    }

    private fun setTargetAmplitude(d: Float) {
        if (targetAmplitude == d) return
        targetAmplitude = d
        resetTarget()
    }

    private fun setAmplitudeStart(e: Float) {
        if (amplitudeStart == e) return
        amplitudeStart = e
        resetTarget()
    }

    private fun beginInterpolation(h: Float) {
        lastTarget = h
        startTime = Platform.timeMillis()
        val rangeSize = getMaxValue() - getMinValue()
        // The goal is uniform in [value − amplitudeStart, value + targetAmplitude]; for example,
        // value 4 and amplitude 1.4 give a goal between 2.6 and 5.4.
        startValue = getMinValue() + Random.nextFloat() * rangeSize
    }

    private fun applyFrequency() {
        // The interval is 1000/frequency × scale ms, floored at 0, so frequency 5 with scale 1
        // gives 200 ms.
        val value = 0f.coerceAtLeast(1000 / frequency * DebugFlags.scale)
        ticker.setInterval(value.toLong())
    }

    private fun updateTicker() {
        val shouldRun = enabled
        if (ticker.isRunning == shouldRun) return
        if (shouldRun) {
            ticker.start()
        } else {
            ticker.stop()
        }
        if (!shouldRun) {
            // start a new interpolation once enabled again
            resetTarget()
        }
    }

    fun dispose() {
        ticker.tickEvent.remove(this::onTick)
        ticker.stop()
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    fun setValue(k: Float) {
        if (k.isNaN()) {
            ErrorReporter.report(IllegalStateException("v is NaN"))
            return
        }
        if (value == k) return
        value = k
        // phase jumps straight to the new value, and the reset makes the next tick anchor a new
        // leg there.
        phase = k
        resetTarget()
    }

    fun setFrequency(n: Float) {
        if (frequency == n) return
        frequency = n
        applyFrequency()
        resetTarget()
    }

    fun setCurve(g: WindCurve) {
        // There is no reset here, so a leg already under way switches curve midway, because dt
        // still counts from that leg's start.
        curve = g
    }

    fun setEnabled(l: Boolean) {
        if (enabled == l) return
        enabled = l
        updateTicker()
    }

    fun setAmplitude(f: Float) {
        if (targetAmplitude == f && amplitudeStart == f) return
        setTargetAmplitude(f)
        setAmplitudeStart(f)
        resetTarget()
    }

}
