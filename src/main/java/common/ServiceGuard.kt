package common

/** Blocks the ongoing notification service while set. */
object ServiceGuard {
    var blocked = false
}
