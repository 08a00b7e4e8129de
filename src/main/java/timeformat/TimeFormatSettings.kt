package timeformat

/** The clock pattern in use; 24-hour until a locale sets another. */
object TimeFormatSettings {
    private var timeFormat: TimeFormat = TimeFormat.parse("H:mm:ss")!!

    @JvmStatic
    fun getTimeFormat(): TimeFormat = timeFormat

    @JvmStatic
    fun setTimeFormat(value: TimeFormat) {
        timeFormat = value
    }
}
