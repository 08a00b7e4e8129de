/*
 * Builds a station title from a translated label, a colon and the name, with the display id in
 * bold before the name when it exists and differs from it, e.g. "Weather station: ABC Airport".
 */
package app.ui

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import app.location.WeatherStation
import app.localization.Localizer

fun formatStationTitle(stationInfo: WeatherStation): CharSequence {
    val builder = SpannableStringBuilder()
    builder.append(stationInfo.name)
    val displayId = stationInfo.displayId()
    if (displayId != null && stationInfo.name != displayId) {
        builder.insert(0, "$displayId ")
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the label inserted later at index 0 outside the bold
        // span, which just shifts right.
        builder.setSpan(StyleSpan(Typeface.BOLD), 0, displayId.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    builder.insert(0, Localizer.translate("Weather station") + ": ")
    return builder
}
