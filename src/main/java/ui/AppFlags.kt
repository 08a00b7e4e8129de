/*
 * Gives the UI scale that config.AppFlags reports.
 */
package ui

object AppFlags {
    fun uiScale(): Float = config.AppFlags.getUiScale()
}
