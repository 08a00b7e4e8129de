package timeline

/** One mark of the radar's time line: its label, whether it is the live frame, its time and place (0..1). */
class TimeLineValue(val label: String, val isLive: Boolean, val time: Long, val position: Float)
