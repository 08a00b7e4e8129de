/*
 * Holds one mutable process-wide flag, which is false until code sets it.
 */
package rb

object ViewFlags {
    var enabled = false
}
