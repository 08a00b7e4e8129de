package ok

import oc.AppHost
import yo.host.worker.CheckShowcaseVersionWorker

/**
 * Promotes new landscapes: it has the showcase checked in the background, which notifies the user
 * when new landscapes appear.
 */
class PromoController {
    fun start() {
        CheckShowcaseVersionWorker.enqueue(AppHost.context)
    }
}
