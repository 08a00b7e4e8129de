/*
 * Subclasses set their content in onCreateContent, and the base class then adds the content
 * fragment.
 */
package activity

import android.os.Bundle
import geometry.Scheduler

/** A [BaseFragmentActivity] whose content is set in onCreateContent. */
abstract class SingleFragmentActivity(scheduler: Scheduler, containerId: Int) : BaseFragmentActivity(scheduler, containerId) {

    /**
     * Final, so no subclass can bypass onCreateContent.
     */
    final override fun doCreate(savedInstanceState: Bundle?) {
        onCreateContent(savedInstanceState)
    }

    protected open fun onCreateContent(savedInstanceState: Bundle?) {}
}
