package subscriptions

import kotlin.math.roundToInt

object DiscountFormatter {
    /** How much a year costs less than twelve months, as "-40%"; "" when it saves nothing. */
    fun formatDiscount(monthMicros: Long, yearMicros: Long): String {
        val percent = (100 - yearMicros * 100.0 / (monthMicros * 12)).roundToInt()
        return if (percent > 0) "-$percent%" else ""
    }
}
