package app.location

/**
 * Countries, by geonames id, whose weekend is Friday and Saturday.
 */
object DebugPanelController {
    private val fridayWeekend = arrayOf(
        "294640", "102358", "290557", "357994", "99237", "285570", "289688", "290291", "286963", "248816",
        "163843", "69543", "2215636", "2589581", "1282028", "1210997"
    )

    fun allowedIds(): List<String> = fridayWeekend.asList()

    fun ids(): Array<String> = fridayWeekend
}
