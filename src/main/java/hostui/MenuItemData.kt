package hostui

/** One row of a menu list: its id, icon resource (or none), label and emoji. */
class MenuItemData(@JvmField val id: String, @JvmField val iconResId: Int?, @JvmField val label: String) {
    @JvmField
    var emoji: String? = null
    @JvmField
    var isLoading = false
    @JvmField
    var layoutType = 0

    fun getStableId(): Long = id.hashCode().toLong()
}
