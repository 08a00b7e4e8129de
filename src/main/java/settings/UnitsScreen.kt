/*
 * Builds the units screen as one folder holding an index of four unit system ids; a change to the
 * index selects that system.
 */
package settings

import app.localization.Localizer
import app.model.Folder
import app.model.Index
import units.UnitSystems

/** The units settings screen: the unit system in use, chosen from the known systems. */
class UnitsScreen : SettingsScreen() {
    override fun getTitle(): String = Localizer.translate("Units")

    override fun populate() {
        // Clearing first lets populate run again without duplicating folders.
        clear()
        val root = Folder("main", null)
        addFolder(root)
        val system = Index("unit_system", Localizer.translate("Units"))
        for (id in listOf("metric", "us", "russia", "custom")) {
            system.entries[id] = Localizer.translate(id)
        }
        // The index starts from the selected system's id, and a null change is ignored.
        system.changes.value = UnitSystems.getSelected().getId()
        system.changes.observe { id -> if (id != null) UnitSystems.select(id) }
        root.addItem(system)
    }
}
