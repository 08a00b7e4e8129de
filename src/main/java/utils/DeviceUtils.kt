package utils

import android.content.Context

object DeviceUtils {
    /** A smallest width of 600dp and up, the tablet bound of Android's resource qualifiers. */
    fun isTablet(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600
}
