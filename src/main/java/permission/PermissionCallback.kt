package permission

/** Gets the grant results of a permission request, in the order the permissions were asked. */
fun interface PermissionCallback {
    fun onResult(grantResults: IntArray)
}
