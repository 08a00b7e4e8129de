/*
 * Event listener that passes its onLoad callback to ShotController.waitForLandscape when fired.
 */
package locale

import rs.core.event.EventListener

class ContinueShotListener(private val controller: ShotController,
                           private val onLoad: () -> Unit):
    EventListener<Any> {

    override fun onEvent(value: Any) {
        controller.waitForLandscape(onLoad)
    }
}
