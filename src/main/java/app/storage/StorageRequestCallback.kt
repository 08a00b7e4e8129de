package app.storage

/** Gets the answer to a storage permission request: true when every permission was granted. */
fun interface StorageRequestCallback {
    operator fun invoke(granted: Boolean)
}
