package app.storage

/** The permissions the app asks the user for. */
enum class Permission {
    LOCATION,
    STORAGE
}
