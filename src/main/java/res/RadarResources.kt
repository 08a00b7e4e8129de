package res

import yo.app.R

/** The radar screen's resources by role. */
object RadarBool {
    @JvmField
    val STYLE_ENABLED = R.bool.radar_style_enabled
    @JvmField
    val REVERSE_LEGEND = R.bool.radar_reverse_legend
}

object RadarColor {
    @JvmField
    val HORIZONTAL_BG = R.color.radar_horizontal_bg
    @JvmField
    val PROGRESS_TINT = R.color.radar_progress_tint
}

object RadarDimen {
    @JvmField
    val LEGEND_TEXT_PADDING = R.dimen.radar_legend_text_padding
}

object RadarIcons {
    @JvmField
    val LOCATION_MARKER = R.drawable.radar_location_marker
}

object RadarStyle {
    /** The map's style: the water colour behind the land tiles. */
    @JvmField
    val MAP = R.color.radar_map_water
}
