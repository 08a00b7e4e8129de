/*
 * Holds one process-wide switch, logEnabled, which stays false until code sets it.
 */
package xl

object FragmentFlags {
    var logEnabled = false
}
