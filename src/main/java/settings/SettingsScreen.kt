package settings

import androidx.lifecycle.ViewModel
import app.model.Folder

/** The model of a settings screen: folders of items, filled by populate. */
abstract class SettingsScreen : ViewModel() {
    val folders = ArrayList<Folder>()

    abstract fun populate()

    abstract fun getTitle(): String

    fun addFolder(folder: Folder) {
        folders.add(folder)
    }

    fun clear() {
        folders.forEach { it.clearItems() }
        folders.clear()
    }
}
