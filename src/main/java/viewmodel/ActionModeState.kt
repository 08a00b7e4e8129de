package viewmodel

import app.localization.Localizer

/**
 * The selection (action) mode of a list: whether it is on, the actions it offers as flags, and
 * how many items are selected.
 */
class ActionModeState(val isActive: Boolean, flags: Int, val selectedCount: Int) {
    val flags = Flags(flags)

    class Flags(val value: Int) {
        fun hasFlag(flag: Int): Boolean = value and flag == flag
    }

    override fun toString(): String = "ActionModeState(active=$isActive, flags=${flags.value}, selected=$selectedCount)"

    companion object {
        const val FLAG_COPY = 1
        const val FLAG_SELECT_ALL = 16
        const val FLAG_SHARE = 4096
        const val FLAG_DELETE = 268435456

        @JvmField
        val INACTIVE = ActionModeState(false, 0, 0)

        /** The label of the action of [flag]. */
        fun getLabel(flag: Int): String = when (flag) {
            FLAG_COPY -> Localizer.get("Copy")
            FLAG_SELECT_ALL -> Localizer.get("Select All")
            FLAG_SHARE -> Localizer.get("Share")
            FLAG_DELETE -> Localizer.get("Delete")
            else -> ""
        }
    }
}
