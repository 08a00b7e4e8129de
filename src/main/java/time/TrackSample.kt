package time

/** A value and the time it was seen. */
data class TrackSample(@JvmField var time: Long, @JvmField var value: Float)
