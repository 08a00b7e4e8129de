package fenneren

import rs.core.task.Task2
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo

/** One view (day, night) of a photo landscape: what its photo is loaded and shown in. */
class LandscapeView(private val landscape: FenneRen, private val viewInfo: LandscapeViewInfo) : Container() {
    init {
        setName("photoView")
    }

    fun landscape(): FenneRen = landscape

    fun viewInfo(): LandscapeViewInfo = viewInfo

    fun getRenderer(): Renderer = landscape.renderer

    /** Whether the view is shown in its landscape. */
    val isAttached: Boolean
        get() = parent != null

    /** Downloads a file of the view's landscape from the landscape server into its folder. */
    fun createDownloadTask(fileName: String): Task2 =
        LandscapeServer.createFileDownloadTask(viewInfo.landscapeInfo.id, fileName)
}
