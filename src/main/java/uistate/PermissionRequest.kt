package uistate

import app.storage.Permission
import permission.PermissionCallback

/** A permission the view asks for under [requestCode]; the callback gets the grant results. */
class PermissionRequest(@JvmField val requestCode: Int, @JvmField val permissions: Array<Permission>, @JvmField val callback: PermissionCallback) {
    @JvmField
    var message: String = ""
}
