package views

import android.content.res.ColorStateList
import android.widget.ProgressBar
import androidx.core.content.ContextCompat

object ProgressStyler {
    /** Tints the bar's indicator with colour resource [colorRes]. */
    fun apply(bar: ProgressBar, colorRes: Int) {
        bar.indeterminateTintList = ColorStateList.valueOf(ContextCompat.getColor(bar.context, colorRes))
    }
}
