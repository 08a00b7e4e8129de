package files

/**
 * A file of the app, named by its path.
 */
class FileLocation(val path: String)
