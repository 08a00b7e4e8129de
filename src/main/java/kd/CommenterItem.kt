package kd

/** A blocked commenter in the list; isInProgress while their unblocking runs. */
class CommenterItem(val hex: String, val name: String) {
    var isInProgress = false
}
