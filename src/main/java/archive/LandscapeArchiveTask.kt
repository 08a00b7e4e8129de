package archive

import android.net.Uri
import rs.core.task.ValueTask
import runtime.AppContext
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Packs the folder of a landscape made on this device into one landscape file in the cache, so
 * it can be shared. resultFile is the packed file, null when the folder could not be read.
 */
class LandscapeArchiveTask(private val landscapeInfo: LandscapeInfo) : ValueTask() {
    var resultFile: File? = null
        private set

    override fun doRun() {
        val dir = File(Uri.parse(landscapeInfo.id).path ?: return)
        val files = dir.listFiles()?.filter { it.isFile } ?: return
        val out = File(File(AppContext.context.cacheDir, "share").apply { mkdirs() }, dir.name + ".ywl")
        ZipOutputStream(out.outputStream()).use { zip ->
            for (file in files) {
                zip.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        resultFile = out
    }

    override fun getResult(): Any? = resultFile
}
