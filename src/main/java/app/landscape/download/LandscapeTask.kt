/*
 * Base composite task that loads the landscape for landscapeId; reading landscape before it is
 * assigned throws.
 */
package app.landscape.download

import yo.lib.mp.gl.landscape.context.AppContext
import rs.core.task.CompositeTask

abstract class LandscapeTask(protected var context: AppContext, @JvmField var landscapeId: String) : CompositeTask() {

    lateinit var landscape: Landscape
}
