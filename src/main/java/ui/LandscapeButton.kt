/*
 * Holds the view ids of the weather alert and forecast settings screens.
 */
package ui

import yo.app.R

/** Views of the weather alert and forecast settings screens. */
object LandscapeButton {
    @JvmField
    val toolbar = R.id.toolbar

    @JvmField
    val recyclerView = R.id.recycler_view

    @JvmField
    val areaName = R.id.area_name

    @JvmField
    val alertCard = R.id.alert_card

    @JvmField
    val cardHeadline = R.id.card_headline

    @JvmField
    val headline = R.id.headline

    @JvmField
    val areas = R.id.areas

    @JvmField
    val source = R.id.source

    @JvmField
    val openIcon = R.id.open_icon
}
