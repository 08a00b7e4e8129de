/*
 * Copies a server landscape folder into the app's landscapes directory, opens it from start and
 * reaches its LandscapeWindow through the HUD above the landscape. It drives the window's edit
 * controller through three wizard runs. In the first, a horizon page and a pan page change the
 * level and the nest's transform mode, then save the manifest to disk. The second run is cancelled
 * with back. The third taps the sky-edge slider and checks that the saved blur radius changed.
 */
package yo.lib.mp.window.edit

import android.os.Looper
import app.street.openFromStart
import app.window.LandscapeWindow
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
import yo.host.YoWindowApplication
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import java.io.File
import app.math.Vector2
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.pixi.Sprite
import gui.RsSlider
import rs.lib.mp.ui.ContentContainer
import yo.dev.idleUntil
import yo.dev.tap

/** The in-window wizard runs its pages over the user's photo landscape, as the window holds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class AuthorLandscapeFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theWizardsPagesRunInTheEditModeAndSaveTheLandscape() {
        val dir = File(org.robolectric.RuntimeEnvironment.getApplication().filesDir, "landscapes/landscape_1")
        // The path is relative to the working directory. The copy gives the landscape its own
        // folder, which the wizard saves into.
        File("stubs/server/data/landscape/101").copyRecursively(dir)
        val landscape = openFromStart(dir.path)
        // Walks up the parent chain from the landscape to the first LandscapeHud and takes its
        // window.
        val win = generateSequence(landscape.parent) { it.parent }.filterIsInstance<app.hud.LandscapeHud>().first().landscapeWindow
        val wizard = win.editLandscapeController
        val id = landscape.getInfo().id
        val nest = win.stageController.screen.landscapeNest

        // The landscape id is set before start so that the pages edit this landscape.
        wizard.setLandscapeId(id)
        wizard.start(listOf(HorizonPage(), PanPage()))
        idle()
        assertEquals(LandscapeWindow.Mode.EDIT_LANDSCAPE, win.mode)
        // The horizon page: dragging its bubble sets the level in the photo's pixels.
        val hud = win.stageController.screen
        // single() requires exactly one sprite with the bubble texture on the screen.
        val thumb = hud.children.filterIsInstance<Sprite>().single { it.texture.name == "horizon_bubble" }
        // The point at y 300 in the land container is converted to global coordinates for the
        // motion events.
        val level = landscape.getLandContainer().localToGlobal(Vector2(0f, 300f))
        thumb.onMotion.dispatch(MotionEvent(0, level.x, level.y))
        thumb.onMotion.dispatch(MotionEvent(1, level.x, level.y))
        idle()
        assertEquals(300, LandscapeInfoCollection.get(id).manifest.defaultView.horizonLevel)
        wizard.next()
        idle()
        // After next(), the horizon page's bubble is no longer on the screen.
        assertFalse(hud.children.contains(thumb))
        // On the pan page the nest transforms by the manifest; once the wizard ends, the mode is
        // back to "info".
        assertEquals("manifest", nest.transformMode)
        assertTrue(wizard.messageLabel.isVisible)
        wizard.next()
        idle()
        assertEquals(LandscapeWindow.Mode.REGULAR, win.mode)
        assertEquals("info", nest.transformMode)
        val manifest = LandscapeInfoCollection.get(id).manifest.serializeToString()
        // The saved file must equal the manifest's serialization, so finishing the wizard wrote
        // the file.
        assertEquals(manifest, File(dir, LandscapeManifest.FILE_NAME).readText())

        // Back on a page ends the wizard, cancelled.
        wizard.start(listOf(PanPage()))
        idle()
        // onBackAction returns true when it handles back. The later call returns false because the
        // cancelled wizard has ended.
        assertTrue(win.editLandscapeController.onBackAction())
        idle()
        assertTrue(wizard.isCancelled)
        assertEquals(LandscapeWindow.Mode.REGULAR, win.mode)
        assertFalse(wizard.onBackAction())

        // The sky-edge page: a tap on its slider sets how soft the sky's edge is; the manifest is
        // saved with it, and the page's row of buttons leaves with the page.
        wizard.start(listOf(SkyEdgePage()))
        var slider: RsSlider? = null
        // Looks for the slider on every round until it is on a stage, since the page builds it
        // after start. The wait lasts up to 10 seconds.
        assertTrue(idleUntil(10000) {
            slider = hud.children.filterIsInstance<ContentContainer>().firstOrNull { it.name == "skyEdgeContainer" }?.content() as RsSlider?
            slider?.stage != null
        })
        // The tap goes through the GL surface view at the slider's position.
        tap((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), slider!!)
        // Waits for the key to appear in the saved file, because the save happens some time after
        // the tap.
        assertTrue(idleUntil(10000) { File(dir, LandscapeManifest.FILE_NAME).readText().contains("maskBlurRadius") })
        // The radius is expected near 0.5, within a tolerance of 0.1.
        assertEquals(0.5f, LandscapeInfoCollection.get(id).manifest.defaultView.maskBlurRadius, 0.1f)
        wizard.next()
        idle()
        assertEquals(LandscapeWindow.Mode.REGULAR, win.mode)
        // Neither the sky-edge container nor the row named "edit-h-container" stays on the screen
        // after the page ends.
        assertFalse(hud.children.any { it.name == "skyEdgeContainer" || it.name == "edit-h-container" })
    }

    /**
     * Runs ten rounds of a 20 ms sleep followed by a 50 ms advance of the looper's clock. That is
     * 500 ms of looper time, which lets delayed posts and results from other threads come in.
     */
    private fun idle() {
        repeat(10) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        }
    }
}
