package permission

import androidx.fragment.app.Fragment

/**
 * Permission requests of a fragment by request code: a callback registered for a code gets the
 * grant results of each request made with it.
 */
class PermissionHelper(private val fragment: Fragment) {
    private val callbacks = HashMap<Int, PermissionCallback>()
    private val requesting = HashSet<Int>()

    fun register(requestCode: Int, callback: PermissionCallback) {
        callbacks[requestCode] = callback
    }

    fun isRegistered(requestCode: Int): Boolean = callbacks.containsKey(requestCode)

    /** True from request until its result arrives. */
    fun isRequesting(requestCode: Int): Boolean = requesting.contains(requestCode)

    @Suppress("DEPRECATION")
    fun request(requestCode: Int, permissions: Array<String>) {
        requesting.add(requestCode)
        fragment.requestPermissions(permissions, requestCode)
    }

    fun onResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        requesting.remove(requestCode)
        callbacks[requestCode]?.onResult(grantResults)
    }

    fun dispose() {
        callbacks.clear()
        requesting.clear()
    }
}
