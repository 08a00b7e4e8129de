package landscapeaction

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import editor.SkyEraserIntents
import geometry.AppContext
import rs.core.RsError
import rs.core.task.Task2
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Prepares the photo editor for a landscape of the user's: the intent that opens its photo, with
 * the landscape's id so that the editor saves into it. getIntent() is null when the landscape has
 * no photo to edit.
 */
class SkyEraserLauncher(private val info: LandscapeInfo) : Task2() {
    private var intent: Intent? = null

    fun getIntent(): Intent? = intent

    override fun doStart() {
        val photoUri = photoUriOf(info.id)
        if (photoUri == null) {
            errorFinish(RsError("noPhoto", "The landscape has no photo"))
            return
        }
        val extras = Bundle()
        extras.putString("landscapeId", info.id)
        extras.putBoolean("arg_edit", true)
        intent = SkyEraserIntents.createOpenIntent(AppContext.get(), photoUri, extras)
        done()
    }

    companion object {
        /** A folder landscape (a file url or a path) keeps its photo as photo.jpg; a document is the photo itself. */
        fun photoUriOf(landscapeId: String): Uri? = when {
            LandscapeInfo.isContentUrl(landscapeId) -> Uri.parse(landscapeId)
            LandscapeInfo.isLocal(landscapeId) -> Uri.parse("$landscapeId/photo.jpg")
            landscapeId.startsWith("/") -> Uri.fromFile(java.io.File(landscapeId, "photo.jpg"))
            else -> null
        }
    }
}
