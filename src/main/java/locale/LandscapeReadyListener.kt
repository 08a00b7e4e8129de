/*
 * One-time listener that unsubscribes itself when the landscape finishes loading, then asks
 * ShotController to load the shot and run onLoad.
 */
package locale

import rs.core.event.EventSignal2
import app.landscape.download.Landscape

class LandscapeReadyListener(private val landscape: Landscape,
                             private val controller: ShotController,
                             private val onLoad: () -> Unit):
    EventSignal2 {
    override fun onEvent() {
        landscape.onLoadFinish.remove(this)
        controller.loadLandscape(onLoad)
    }
}
