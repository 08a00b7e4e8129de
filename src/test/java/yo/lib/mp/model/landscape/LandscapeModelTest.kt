package yo.lib.mp.model.landscape

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.event.DeltaEvent
import rs.core.file.AppDirectories
import rs.core.task.Task
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LandscapeModelTest {
    /**
     * Starts the task and pumps the main looper, which Robolectric does not run on its own, for at
     * most 10 seconds. check throws if the task is still unfinished, so a hang fails the test
     * instead of returning an unfinished task.
     */
    private fun Task.runToEnd(): Task {
        start()
        val end = System.currentTimeMillis() + 10_000
        while (!isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        check(isFinished)
        return this
    }

    @Test
    fun aManifestIsReadIntoAnInfoThatIsFoundAgainAndFollowed() {
        val dir = File(AppDirectories.getDataPath(), "landscape/meadow").apply { mkdirs() }
        // The JSON has two views, a default one with horizon, sky and depth data and one with the
        // night id, plus a portrait orientation with a pivot and size.
        File(dir, LandscapeManifest.FILE_NAME).writeText(
            """{"name":"Meadow","version":3,"views":[{"horizonLevel":420,"wantSky":true,"depth":{"nearMeters":100}},{"id":"night"}],
               "orientation":{"portrait":{"pivotX":500,"pivotY":700,"width":800,"height":900}}}"""
        )
        val id = "file://${dir.path}"
        assertTrue(LandscapeManifestLoadTask(id).runToEnd().isSuccess)

        val info = LandscapeInfoCollection.get(id)
        val manifest = info.manifest
        assertEquals("Meadow", manifest.name)
        assertEquals(420, manifest.defaultView.horizonLevel)
        assertTrue(manifest.hasView(LandscapeViewInfo.ID_NIGHT))
        // Orientation 1 is expected to be the portrait entry, whose pivotY of 700 becomes pivot.y.
        assertEquals(700f, manifest.getOrientationInfo(1)!!.pivot.y)
        assertEquals(dir.path, info.localPath)
        // A copy must serialize to the same string as the original, so copy() keeps every
        // serialized field.
        assertEquals(manifest.serializeToString(), manifest.copy().serializeToString())
        // The photo's depth map goes with a copy, as a save makes one.
        assertEquals(100f, manifest.copy().defaultView.depthInfo!!.nearMeters)

        // A copy on another thread's side follows the main info.
        val copy = LandscapeInfo(id)
        // syncToMainInfo is a task and must succeed before the copy's manifest is read.
        assertTrue(copy.syncToMainInfo().runToEnd().isSuccess)
        assertEquals("Meadow", copy.manifest.name)

        var published: LandscapeInfoCollectionDelta? = null
        // Keeps the delta from the last change event the collection publishes.
        LandscapeInfoCollection.onChange.add { e: Any? -> published = (e as DeltaEvent).delta as LandscapeInfoCollectionDelta }
        info.trialDaysCounter = 2
        info.getOrientationInfo(2).transform = LandscapeTransform().apply { scale = 1.5f }
        // Both applies run and the looper is idled before anything is checked, because the event
        // and the copy's update are read only after them.
        info.apply()
        LandscapeInfoCollection.apply()
        shadowOf(Looper.getMainLooper()).idle()
        // The delta for this id holds exactly one entry, and that entry is marked modified.
        assertTrue(published!!.map[id]!!.single().isModified())
        // The copy made earlier sees the new trial counter without another sync.
        assertEquals(2, copy.trialDaysCounter)
        // Round-trips orientation 2 through its JSON string to show that the transform's scale of
        // 1.5 is written out and read back.
        val saved = LandscapeInfo.OrientationInfo.fromJsonStringOrNull(info.getOrientationInfo(2).toJsonString())
        assertEquals(1.5f, saved!!.transform!!.scale)
    }

    @Test
    fun aSealedManifestChangesOnlyInsideModifySealed() {
        val manifest = LandscapeManifest()
        manifest.seal()
        // runCatching catches whatever the setter throws on a sealed manifest. Only the failure is
        // checked, not the type of exception.
        assertFalse(runCatching { manifest.defaultView.horizonLevel = 10 }.isSuccess)
        manifest.modifySealed { manifest.defaultView.horizonLevel = 10 }
        assertEquals(10, manifest.defaultView.horizonLevel)
    }
}
