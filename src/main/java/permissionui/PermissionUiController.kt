package permissionui

import androidx.fragment.app.Fragment
import permission.PermissionCallback

/** Asks for permissions from a fragment; each request's callback gets its grant results once. */
class PermissionUiController(private val fragment: Fragment) {
    private val pending = HashMap<Int, PermissionCallback>()

    /** The activity the permissions are asked from. */
    val activity: android.app.Activity
        get() = fragment.requireActivity()

    @Suppress("DEPRECATION")
    fun request(requestCode: Int, permissions: Array<String>, callback: PermissionCallback) {
        pending[requestCode] = callback
        fragment.requestPermissions(permissions, requestCode)
    }

    /** True while a request with this code waits for its result. */
    fun handles(requestCode: Int): Boolean = pending.containsKey(requestCode)

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        pending.remove(requestCode)?.onResult(grantResults)
    }

    fun dispose() {
        pending.clear()
    }
}
