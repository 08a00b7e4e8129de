package app.storage

/** A runtime permission the app asks for. */
enum class Permission {
    LOCATION,
    STORAGE,
}
