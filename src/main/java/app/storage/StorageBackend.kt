package app.storage

/** How the app reaches shared storage. */
interface StorageBackend
