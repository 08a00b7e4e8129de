package app.landscape.download

import yo.lib.mp.gl.landscape.context.AppContext
import app.reporting.Crashlytics as ErrorReporter
import rs.core.file.FileUtils
import yo.lib.mp.model.landscape.LandscapeInfo

object LandscapeFactory {

    @JvmStatic
    fun create(context: AppContext, landscapeId: String): LandscapeTask {
        val id = landscapeId
        // '#' is rejected outright. The id is recorded for error reports before the throw.
        if (id.contains("#")) {
            ErrorReporter.setStringKey("landscapeId", id)
            throw IllegalArgumentException("unexpected landscape id")
        }

        if (id.contains("/")) {
            // A server landscape's url, or a folder's "file://" url, is taken as it is; a path is a folder on the device.
            return FenneRenLoadTask(context, if (LandscapeInfo.isRemote(id) || id.startsWith("file://")) id else "file://${id}")
        }

        if (FileUtils.exists(id)) {
            return FenneRenLoadTask(context, id)
        }
        
        // Anything that is not a path or an existing file is loaded as a built-in landscape class.
        return LandscapeClassLoadTask(context, id)
    }
}
