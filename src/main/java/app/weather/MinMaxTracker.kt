/*
 * Keeps the lowest and highest sample seen, each with its time, and can shift both times. NaN
 * values are ignored, and strict comparisons keep the earliest time on ties: 3 at t2 then 3 at t3
 * leaves min at t2. Existing samples are changed in place, so objects passed to the constructor
 * are modified.
 */
package app.weather

import app.time.TimeUtils
import time.TrackSample

class MinMaxTracker(@JvmField var min: TrackSample?, @JvmField var max: TrackSample?) {
    fun addSample(time: Long, value: Float) {
        if (java.lang.Float.isNaN(value)) return

        if (min != null) {
            if (value < min!!.value) {
                min!!.time = time
                min!!.value = value
            }
        } else {
            min = TrackSample(time, value)
        }
        if (max != null) {
            if (value > max!!.value) {
                max!!.time = time
                max!!.value = value
            }
        } else {
            max = TrackSample(time, value)
        }
    }

    override fun toString(): String {
        return "min...\n" + min + "\nmax....\n" + max
    }

    fun adjust(f: Float) {
        if (min != null) min!!.time = TimeUtils.shift(
            min!!.time,
            f
        )
        // Max is shifted too, unless it is the very sample object min is, which was shifted
        // above.
        if (min !== max) {
            if (max != null) max!!.time = TimeUtils.shift(
                max!!.time,
                f
            )
        }
    }
}
