/*
 * Tells whether background work may be enqueued, reading the config flag again on each access.
 */
package app.flags

object AppFlags {
    val canEnqueueWork: Boolean
        get() = config.AppFlags.workManagerEnabled
}
