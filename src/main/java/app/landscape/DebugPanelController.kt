package app.landscape

import androidx.appcompat.app.AlertDialog
import geometry.DebugFlags

/** Shows the main screen's debug panel: the debug switches and the sale state of its overflow menu. */
class DebugPanelController(private val menu: MainFragment.OverflowMenuController) {
    fun show() {
        val lines = listOf(
            "debugTools: " + DebugFlags.debugTools,
            "debugPanel: " + DebugFlags.debugPanel,
            "discount: " + menu.discountPercent + "%"
        )
        AlertDialog.Builder(menu.fragment.requireContext())
            .setTitle("Debug")
            .setItems(lines.toTypedArray(), null)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
