/*
 * Reads the lock state held by InternetAccessLock, with nothing added.
 */
package app.download

object InternetLock {
    fun isLocked(): Boolean = InternetAccessLock.isLocked()
}
