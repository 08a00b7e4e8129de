package app.storage

/** Answers for a group of permissions given as flags. */
abstract class PermissionSet {
    abstract fun isGranted(flags: IntArray): Boolean
}
