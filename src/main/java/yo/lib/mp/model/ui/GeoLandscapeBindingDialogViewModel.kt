package yo.lib.mp.model.ui

import rs.core.event.ObservableValue
import rs.lib.mp.ui.SelectableItem

/** The choice of what a landscape is bound to: the dialog's title, its items and the chosen id. */
class GeoLandscapeBindingDialogViewModel(val title: String, val items: List<SelectableItem>, selectedId: String?) {
    val selectedId = ObservableValue<String?>(selectedId)
}
