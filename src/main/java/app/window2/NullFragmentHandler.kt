package app.window2

import app.landscape.MainFragment

/**
 * Holds callbacks that deliberately ignore their input and return at once.
 */
object NullFragmentHandler {
    fun onFragmentReady(fragment: MainFragment) {
        // Do nothing (no-op)
    }
    
    fun doNothing() {
        // Do nothing
    }
}
