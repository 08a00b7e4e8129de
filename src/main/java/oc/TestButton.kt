package oc

import yo.core.options.AppPreferences

/**
 * The launch controller: each host load of a process counts as one launch of the app.
 */
class TestButton {
    fun start() {
        AppPreferences.setLaunchCount(AppPreferences.launchCount + 1)
    }
}
