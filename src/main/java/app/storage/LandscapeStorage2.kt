package app.storage

import yo.lib.mp.model.storage.LandscapeStorageAccess
import yo.lib.mp.model.storage.YoStorage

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
    val isSafAvailable: Boolean
        get() = YoStorage.isSafAvailable()
}
