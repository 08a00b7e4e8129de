package loading

import android.graphics.BitmapFactory
import geometry.Platform
import rs.core.task.ScopedTask
import yo.skyeraser.mp.core.PhotoData
import java.io.File

/**
 * Loads a saved photo landscape of the user's (its folder's photo.jpg and, unless [photoOnly],
 * mask.png) into new photo data for an edit; [result] is null when the photo can't be read.
 */
class LandscapeLoadTask(private val source: PhotoData, private val mode: Int, private val photoOnly: Boolean) : ScopedTask(Platform.getThreadController()) {
    var result: PhotoData? = null

    override fun doRun() {
        val info = source.landscapeInfo ?: return
        val dir = File(info.id.removePrefix("file://"))
        val photo = BitmapFactory.decodeFile(File(dir, "photo.jpg").path) ?: return
        val data = PhotoData(info, source)
        data.photo = photo
        data.isNew = false
        if (!photoOnly) {
            data.bitmap = BitmapFactory.decodeFile(File(dir, "mask.png").path, BitmapFactory.Options().apply { inMutable = true })
        }
        result = data
    }
}
