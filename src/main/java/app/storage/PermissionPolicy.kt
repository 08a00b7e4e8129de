package app.storage

/** Decides whether the app has a permission, or was refused it. */
abstract class PermissionPolicy {
    abstract fun isGranted(permission: Permission): Boolean

    abstract fun isDenied(permission: Permission): Boolean

    abstract fun createPermissionSet(): PermissionSet
}
