/*
 * Holds a compile-time debug switch, which is fixed at false.
 */
package platform

object Build {
    const val DEBUG = false
}
