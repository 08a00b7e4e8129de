/*
 * Loads a landscape from a URL through the context's renderer factory, giving it a freshly built
 * info whose default view wants sky and is sized by the UI scale. doInit creates the landscape,
 * sets it up, adds its own load task as a child and keeps the result in the inherited landscape
 * field. If the task ends cancelled, that landscape is disposed in doFinish.
 */
package app.landscape.download

import config.AppFlags
import yo.lib.mp.gl.landscape.context.AppContext
import rs.core.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

class FenneRenLoadTask(context: AppContext, url: String) :
    LandscapeTask(context, url) {
    private val url: String

    init {
        // Checks against the renderer's thread controller before the URL or name is stored, so
        // construction belongs on that thread.
        context.getRenderer().threadController.checkThread()
        this.url = url
        name = "FenneRenLoadTask, uri:$url"
    }

    private fun createLandscapeInfo(): LandscapeInfo {
        // The default view size follows the UI scale and is truncated by toInt: a scale of 1.5
        // gives 1536 by 1152, and a scale of 2 gives 2048 by 1536.
        var scale = AppFlags.getUiScale()
        val info = LandscapeInfo(url.toString())
        var manifest = LandscapeManifest()
        var defaultView = manifest.defaultView
        defaultView.wantSky = true
        defaultView.width = (1024 * scale).toInt()
        defaultView.height = (768 * scale).toInt()
        info.manifest = manifest
        return info
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // A cancelled task never hands its landscape to anyone, so it is disposed here after the
        // base finish has run.
        if (isCancelled) {
            landscape.dispose()
        }
    }

    override fun doInit() {
        super.doInit()

        var factory = (context).getFenneRenFactory()
        // There is no fallback when the factory is missing: init fails at once with this
        // exception.
        if (factory == null) {
            throw IllegalStateException("LandscapeContext.fenneRenFactory is not set")
        }

        val landscape = factory(url)
        val info = createLandscapeInfo()
        landscape.setup(context, info)

        var loadTask = landscape.createLoadTask()
        loadTask.progressable = false
        (this).add(loadTask, false)

        this.landscape = landscape
    }
}
