package loader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.download.Base64
import geometry.AppContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.core.event.StateSignal
import rs.core.event.ValueEvent
import viewmodel.LandscapeViewItem
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * Loads the full cover of a landscape: the photo of the user's own landscapes, or the downloaded
 * photo of a catalogue landscape. isLoading is true meanwhile; onLoaded gets the bitmap, or null
 * when there is none.
 */
class CoverLoader {
    val isLoading = ValueEvent(false)
    val onLoaded = StateSignal<Bitmap?>(null)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null

    fun load(item: LandscapeViewItem) {
        job?.cancel()
        isLoading.value = true
        job = scope.launch {
            val bitmap = withContext(Dispatchers.IO) { decode(item.landscapeId) }
            isLoading.value = false
            onLoaded.value = bitmap
        }
    }

    private fun decode(landscapeId: String): Bitmap? {
        val uri = when {
            LandscapeInfo.isContentUrl(landscapeId) -> Uri.parse(landscapeId)
            LandscapeInfo.isLocal(landscapeId) -> Uri.parse("$landscapeId/photo.jpg")
            LandscapeInfo.isRemote(landscapeId) -> {
                // Named as the photo download names it, after its url.
                val name = Base64.toFileName(LandscapeServer.createFileDownloadUri(landscapeId, "photo.jpg"))
                val file = java.io.File(LandscapeServer.getLandscapeDirForRemoteLandscape(landscapeId).path, name)
                if (!file.exists()) return null
                Uri.fromFile(file)
            }
            else -> return null
        }
        return try {
            AppContext.get().contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
    }

    fun dispose() {
        job?.cancel()
        isLoading.removeAll()
        onLoaded.removeAll()
    }
}
