package app.storage

import yo.lib.mp.model.storage.LandscapeStorageAccess
import yo.lib.mp.model.storage.YoStorage
import android.os.Build
import ih.AndroidDocumentSystem
import re.AndroidFileSystem

object LandscapeStorage2 {
    /**
     * Must be assigned before first read, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var storageAccess: LandscapeStorageAccess
    /**
     * Replaceable at runtime, since it is a mutable field exposed directly to Java.
     */
    @JvmField
    var storageBackend: StorageBackend = ScopedStorageBackend()
    @JvmField
    var permissionPolicy: PermissionPolicy = DefaultPermissionPolicy()

    @JvmStatic
    fun isSafAvailable(): Boolean = YoStorage.isSafAvailable()

    /** Plain files, set by the host at start. */
    lateinit var fileSystem: AndroidFileSystem

    /** Storage access framework documents, set by the host at start. */
    lateinit var documentSystem: AndroidDocumentSystem

    fun setStorage(storage: LandscapeStorageAccess) {
        storageAccess = storage
    }

    /** Android 10 and later keep apps to their own files and what the user hands them. */
    @JvmStatic
    fun isScopedStorage(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
