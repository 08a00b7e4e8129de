package app.landscape.download

import android.os.Looper
import app.street.openFromStart
import app.street.startedActivity
import landscape.ui.LandscapePanel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import yo.dev.StandInServerRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sprite
import widget.ProgressBar
import yo.dev.idleUntil
import yo.dev.tap
import yo.host.YoWindowApplication
import yo.lib.mp.model.landscape.LandscapeServer
import java.io.File

/**
 * A server landscape that is not on the device: its download fails, and the HUD's landscape
 * panel shows the error with its retry, whose tap shows the load's progress; a showcase
 * landscape picked for the location is downloaded into its cache folder and opened.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class LandscapeDownloadFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun aFailedDownloadShowsRetryAndAPickedLandscapeIsDownloadedAndOpened() {
        val id = LandscapeServer.resolveFenneRenId("101")
        standIn.server.failLandscape("101", true)
        val failed = openFromStart(id) as fenneren.FenneRen
        assertEquals(id, failed.url)
        // On stage before its download has failed, under load.
        assertTrue(idleUntil { failed.contentTask.error != null })

        // The HUD's landscape panel shows the error and its retry; the retry shows the load's progress.
        val win = startedActivity!!.mainFragment()!!.windowController
        val panel = find(win.glView.hud!!) { it is LandscapePanel } as LandscapePanel
        val parts = (panel.content as Container).children
        val retry = parts.filterIsInstance<RsButton>().last()
        val progress = parts.filterIsInstance<ProgressBar>().single()
        assertTrue(idleUntil { panel.isVisible && retry.isVisible && !progress.isVisible })
        standIn.server.failLandscape("101", false)
        tap((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), retry)
        assertTrue(failed.contentTask.isRunning && progress.isVisible && !retry.isVisible)
        assertTrue(idleUntil { failed.contentTask.isSuccess && !panel.isVisible })
        assertTrue(failed.myPhotoLayer.view!!.children.filterIsInstance<Sprite>().single().width > 0)

        // A showcase landscape picked for the location is downloaded into its folder and opened.
        val picked = LandscapeServer.resolveFenneRenId("201")
        win.glThreadController.post { win.openLandscape(picked, true) }
        val nest = win.controller!!.landscapeController!!.nest
        assertTrue(idleUntil { (nest.landscape as? fenneren.FenneRen)?.url == picked })
        val photo = nest.landscape as fenneren.FenneRen
        assertTrue(photo.contentTask.isSuccess)
        val dir = File(LandscapeServer.resolveCachePath("201"))
        assertTrue(File(dir, "landscape.ywlj").isFile && File(dir, "photo.jpg").isFile)
        assertEquals(dir.path, photo.info!!.localPath)
        assertEquals("Old town", photo.info!!.manifest.name)
        assertTrue(photo.myPhotoLayer.view!!.children.filterIsInstance<Sprite>().single().width > 0)
        assertFalse(panel.isVisible)
    }

    private fun find(o: DisplayObject, hit: (DisplayObject) -> Boolean): DisplayObject? =
        if (hit(o)) o else (o as? Container)?.children?.firstNotNullOfOrNull { find(it, hit) }
}
