/*
 * Holds a compile-time debug constant, fixed at false, that conditional code can test.
 */
package platform

object CompileTimeFlags {
    const val IS_DEBUG = false
}
