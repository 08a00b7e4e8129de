/*
 * Returns the wall-clock time in milliseconds since the Unix epoch.
 */
package platform

fun currentTime(): Long = System.currentTimeMillis()
