/*
 * Permission policy that grants every permission and denies none, and its permission set reports
 * any flags as granted.
 */
package app.storage

class DefaultPermissionPolicy : PermissionPolicy() {
    override fun isGranted(permission: Permission): Boolean = true

    override fun isDenied(permission: Permission): Boolean = false

    override fun createPermissionSet(): PermissionSet = DefaultPermissionSet()

    class DefaultPermissionSet : PermissionSet() {
        override fun isGranted(flags: IntArray): Boolean = true
    }
}
