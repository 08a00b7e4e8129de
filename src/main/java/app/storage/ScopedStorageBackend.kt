package app.storage

/** Shared storage under scoped storage: reached through the storage access framework. */
class ScopedStorageBackend : StorageBackend
