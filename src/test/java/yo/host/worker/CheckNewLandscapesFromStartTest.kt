package yo.host.worker

import androidx.work.WorkInfo
import androidx.work.WorkManager
import oc.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import yo.dev.StandInServerRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.core.options.AppPreferences
import yo.dev.goOnline
import yo.dev.idleUntil
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** The host's promo start keeps the periodic showcase check; it stores the server's showcase, and the new landscapes check runs and pushes its next check time ahead. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class CheckNewLandscapesFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theShowcaseCheckStoresTheVersionAndMarksNewLandscapes() {
        val app = RuntimeEnvironment.getApplication()
        goOnline(app)
        // The check is due (from version 644 a fresh install's first check waits one cache duration).
        AppPreferences.setNewLandscapesCheckGmt(System.currentTimeMillis() - 1)
        AppHost.loadHost(null)
        val workManager = WorkManager.getInstance(app)
        assertTrue(idleUntil { workManager.getWorkInfosForUniqueWork("show_whats_new").get().any { it.state.isFinished } })
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfosForUniqueWork("show_whats_new").get().single().state)
        assertNotNull(YoModel.showcaseRepo.showcaseModel.serverModel.versionTimestamp)
        assertTrue(AppPreferences.newLandscapesCheckGmt > System.currentTimeMillis())
    }
}
