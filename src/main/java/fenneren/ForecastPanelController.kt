package fenneren

import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Texture

/**
 * The photo layer of a photo landscape: loads the photo of the landscape's default view (with
 * its maps) and then shows it; the sky mask of the photo goes to its mask controller.
 */
class ForecastPanelController : Container() {
    /** Holds the texture of the photo's sky mask. */
    class MaskController {
        var texture: Texture? = null
            private set

        fun setTexture(value: Texture?) {
            texture = value
        }
    }

    val maskController = MaskController()
    var view: LandscapeView? = null
        private set
    private var photo: Sprite? = null

    fun init() {
        setName("photoLayer")
        // A photo landscape is seen through a landscape view, as every landscape is.
        (parent as FenneRen).setView(FenneRenView(parent as FenneRen))
    }

    /** Adds the load of the photo to the landscape's preload; the photo shows once loaded. */
    fun load(preloadTask: CompositeTask) {
        val landscape = parent as FenneRen
        val info = checkNotNull(landscape.info) { "photo landscape has no info" }
        view?.let { removeChild(it) }
        val view = LandscapeView(landscape, info.defaultView)
        this.view = view
        addChild(view)
        val task = PhotoLoadTask(view)
        task.onFinishCallback = Task2.FinishCallback { e: TaskEvent -> if (e.task.isSuccess) show(task) }
        preloadTask.add(task)
    }

    private fun show(task: PhotoLoadTask) {
        val view = view ?: return
        val texture = task.photoTexture?.texture ?: return
        ((parent as FenneRen).view as FenneRenView).renderTarget = task.photoTexture
        photo?.let { view.removeChild(it) }
        val sprite = Sprite(texture)
        sprite.setName("photo")
        view.addChild(sprite)
        photo = sprite
    }
}
