package app.location

/**
 * What one batch of LocationManager changes touched: idChanged when "#home" may resolve to
 * another location, selectionChanged when another location was selected.
 */
class LocationManagerDelta {
    @JvmField
    var idChanged = false
    @JvmField
    var selectionChanged = false

    fun isIdChanged(): Boolean = idChanged

    fun isSelectionChanged(): Boolean = selectionChanged

    override fun toString(): String = "idChanged=$idChanged, selectionChanged=$selectionChanged"
}
