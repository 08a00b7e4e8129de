package yo.lib.mp.model.landscape.saf

import android.net.Uri
import components.AppComponents
import geometry.ContextHolder
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.storage.LandscapeStorageAccess

/**
 * The folder that the user picked through the storage access framework for the landscapes they
 * make. Its uri is kept in the preferences; it counts only while the app may still write there.
 */
class LandscapeStorage : LandscapeStorageAccess {
    val folderUri: Uri?
        get() = AppComponents.preferences().getStringValue(FOLDER_KEY)?.let { Uri.parse(it) }

    override fun isInitialized(): Boolean = isStorageDirAvailable()

    fun isStorageDirAvailable(): Boolean {
        val uri = folderUri ?: return false
        return ContextHolder.context.contentResolver.persistedUriPermissions.any { it.uri == uri && it.isWritePermission }
    }

    fun forgetCurrentStorageFolder() {
        AppComponents.preferences().remove(FOLDER_KEY)
        LandscapeStorageNotifier.onMajorChange.dispatch()
    }

    companion object {
        const val FOLDER_KEY = "landscape_storage_folder"
    }
}
