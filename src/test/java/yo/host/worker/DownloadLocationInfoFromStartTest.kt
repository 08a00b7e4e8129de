/*
 * Goes online and enqueues a location-info download for one location id. It then checks that the
 * unique work, which is named by that same id, succeeds and leaves the server's answer, Paris, in
 * LocationInfoCache.
 */
package yo.host.worker

import org.junit.Rule
import yo.dev.StandInServerRule
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.location.LocationInfoCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import server.standin.StandInServer
import yo.dev.goOnline
import yo.dev.idleUntil
import yo.host.YoWindowApplication

/** A location id's work loads the host and resolves the id into location info from the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class DownloadLocationInfoFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theWorkResolvesTheIdIntoLocationInfo() {
        goOnline(RuntimeEnvironment.getApplication())
        // The cache holds nothing for the id at first, so the name read at the end can only have
        // come from the work.
        assertNull(LocationInfoCache.findInfo("gn:1000002"))
        DownloadLocationInfoWorker.enqueueDownload("gn:1000002", "widget")
        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        // The unique work's name is the location id itself. This wait's result is not asserted, so
        // a timeout shows up as a failed state check on the next line.
        idleUntil { workManager.getWorkInfosForUniqueWork("gn:1000002").get().any { it.state.isFinished } }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfosForUniqueWork("gn:1000002").get().single().state)
        assertEquals("Paris", LocationInfoCache.findInfo("gn:1000002")!!.getName())
    }
}
